/*
 * Shows one non-cancelable error dialog at a time, built from a custom layout with the app's
 * fonts. The static currentDialog holds the dialog on screen. Each call dismisses it before
 * building the next, so repeated errors replace one another instead of stacking. All dialog work
 * is moved onto the activity's UI thread, then sized by GlobalHelper.fixDialogWidth.
 */
package co.evrato.fancompanion.util;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import co.evrato.fancompanion.R;
import co.evrato.mercury.tools.FontTools;

public class AlertTools {

	/**
	 * Shared across all callers and activities; it is read and written only inside the
	 * runOnUiThread block below.
	 */
	private static AlertDialog currentDialog = null;

	public static void showAlertError(final Activity activity, final String errorMessage) {
		if (activity != null) {
			// Lets callers report errors from any thread; with a null activity nothing is shown.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (currentDialog != null) {
						currentDialog.dismiss();
					}

					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
					LayoutInflater inflater = activity.getLayoutInflater();
					// Back presses and outside taps cannot close the dialog; only the OK button
					// can.
					dialogBuilder.setCancelable(false);
					View dialogView = inflater.inflate(R.layout.dialog_error, null);

					TextView title = (TextView) dialogView.findViewById(R.id.title);
					TextView text = (TextView) dialogView.findViewById(R.id.text);
					Button button = (Button) dialogView.findViewById(R.id.button);
					title.setText(R.string.error);
					text.setText(errorMessage);
					button.setText(R.string.ok);

					FontTools.setFont(activity, title, activity.getString(R.string.fontPopupErrorTitle));
					FontTools.setFont(activity, text, activity.getString(R.string.fontPopupErrorText));
					FontTools.setFont(activity, button, activity.getString(R.string.fontPopupErrorButton));

					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Reads the shared field at click time; it still points to this
							// dialog, because a newer dialog would already have dismissed this
							// one.
							currentDialog.dismiss();
						}
					});

					dialogBuilder.setView(dialogView);
					currentDialog = dialogBuilder.create();
					// The window exists once create returns, so the animation style can be set
					// before show.
					currentDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
					currentDialog.show();
					// Runs after show to set the width, a transparent background and, on tablets,
					// a horizontal offset on the shown window.
					GlobalHelper.fixDialogWidth(activity, currentDialog);
				}
			});
		}
	}
}
