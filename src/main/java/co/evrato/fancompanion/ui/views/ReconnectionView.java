/*
 * Overlay that fades in a reconnection label, counts down whole seconds on it, then shows a
 * retrying message. All work is posted to one Handler, created on the thread that builds the view.
 * show and close both clear that Handler's queue first, so each call cancels any countdown tick or
 * fade still pending from an earlier one.
 */
package co.evrato.fancompanion.ui.views;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.evrato.fancompanion.R;
import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.AnimationTools;
import co.evrato.mercury.tools.FontTools;

public class ReconnectionView extends FrameLayout {

	private static final String tag = ReconnectionView.class.getSimpleName();
	/**
	 * Bound to the looper of the constructing thread, so label updates run there.
	 */
	private Handler handler = new Handler();
	private View labelView;
	private TextView countdownText;
	private String reconnectionTemplate;
	/**
	 * Seconds still to show; the countdown task decrements it and stops rescheduling once it drops
	 * below zero.
	 */
	private long countdownSeconds = 0;

	public ReconnectionView(Context context) {
		super(context);
		initView();
	}

	public ReconnectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public ReconnectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView()
	{
		// Inflating with no parent returns the label layout itself, which is then added to this
		// frame; findViewById below searches the added layout.
		labelView = inflate(getContext(), R.layout.view_reconnection_label, null);
		addView(labelView);
		countdownText = (TextView) findViewById(R.id.reconnection_countdown);
		FontTools.setFont(getContext(), countdownText, getContext().getString(R.string.fontReconnectionText));
		reconnectionTemplate = getResources().getString(R.string.reconnection_template);
	}

	private Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			// While the count is zero or more, the template is filled with the seconds left and
			// the task posts itself again one second later.
			if (countdownSeconds >= 0) {
				countdownText.setText(Html.fromHtml(String.format(reconnectionTemplate, countdownSeconds)));
				handler.postDelayed(countdownTask, 1000);
			}
			else
				countdownText.setText(R.string.retrying);
			// Decrements after every tick, so a 3-second countdown shows 3, 2, 1 and 0, and the
			// fifth tick shows the retrying text without rescheduling.
			countdownSeconds--;
		}
	};

	public void show(long countdownMillis)
	{
		MLog.d(tag, "show countdownMillis=" + countdownMillis);
		// Integer division drops the remainder, so 2500 ms gives 2 seconds.
		countdownSeconds = countdownMillis / 1000;
		// Cancels a running countdown or a pending hide before the new countdown starts.
		handler.removeCallbacksAndMessages(null);
		handler.post(new Runnable() {
			@Override
			public void run() {
				MLog.d(tag, "show post");
				AnimationTools.changeVisibilityWithAlpha(labelView, true);
				handler.post(countdownTask);
			}
		});
	}

	public void close()
	{
		MLog.d(tag, "close");
		// Removing all queued callbacks is also what stops the self-posting countdown task.
		handler.removeCallbacksAndMessages(null);
		// The label is faded out 100 ms after close is called.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				MLog.d(tag, "hideReconnectionLabel post");
				AnimationTools.changeVisibilityWithAlpha(labelView, false);
			}
		}, 100);
	}
}
