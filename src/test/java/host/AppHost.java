/*
 * Drives activities under Robolectric for the tests and the start command. run is the clock the
 * rest relies on: it alternates the main looper's simulated time with ServiceHost.deliver, and
 * waitFor, next and dialog poll their conditions between those passes. The view helpers first
 * settle pending scrolls with frame, then read positions, visibility and text from the view tree.
 * screen and text share one depth-first walk that skips hidden subtrees.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.SplashActivity;

/**
 * The host's part for activities under Robolectric: runs the main looper and the started services
 * in real time, starts the activity that the current one asks for, and reads what a screen shows.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * Runs the main looper and the started services for the given time.
     */
    public static void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            // Each pass idles 100 ms of looper time, hands the services the intents started
            // meanwhile, then sleeps 50 ms of real time so background threads can answer. The
            // do-while makes at least one pass even when millis is 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ServiceHost.deliver();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Runs the app until the condition holds; fails when it doesn't within 20 s, or the time given.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 20000);
    }

    public static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the app runs, so one that already holds returns at once;
        // past the deadline, one last check has failed before the timeout is thrown.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            run(200);
        }
    }

    /**
     * Runs the app until the activity starts another one, then creates, starts and resumes that
     * one; null when none is started in time.
     */
    public static Activity next(Activity current, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            run(100);
            // Only the next started intent is taken; an intent without a component, such as an
            // implicit one, gives null instead of being resolved.
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null)
                return next.getComponent() != null ? start(next) : null;
        }
        return null;
    }

    public static Activity start(Intent intent) throws Exception {
        // The class comes from the intent's component, so the intent must name one; setup()
        // creates, starts and resumes the activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the app until a dialog shows; null when none does in time.
     */
    public static Dialog dialog(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            run(100);
            // Only the most recent dialog is looked at, so an older one still showing behind it is
            // never returned.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing())
                return dialog;
        }
        return null;
    }

    /**
     * Starts the app from the splash screen, with the link as its data, and runs it until Home
     * opens.
     */
    public static HomeActivity home(Uri link) throws Exception {
        // Services and static state from an earlier run are cleared first, so Home starts as in a
        // fresh process. If an activity other than Home starts, the cast throws; if none starts
        // within 20 s, the result is null.
        ServiceHost.newProcess();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setData(link);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        return (HomeActivity) next(splash, 20000);
    }

    /**
     * Taps the middle of the view as a finger would: the touch goes to its window, which hands it
     * to whatever is drawn there.
     */
    public static void tap(View view) throws Exception {
        // Pending scrolls are applied first so that the location read below is where the view sits
        // after a pager's move.
        frame(view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Coordinates are relative to the window and aim at the centre: a 100×40 view at (10, 20)
        // is tapped at (60, 40).
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // Down and up go to the root at the same point, 50 ms apart in event time, so whatever
        // view is drawn there gets a full press and release; the 500 ms run afterwards lets its
        // handlers and what they post run.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        run(500);
    }

    /**
     * Whether the view is shown, and the whole of it inside its window.
     */
    public static boolean onScreen(View view) {
        frame(view);
        Rect visible = new Rect();
        // getGlobalVisibleRect gives the part left after clipping by the parents; matching the
        // full width and height means nothing is cut off, and a zero-size view never counts.
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && view.getGlobalVisibleRect(visible)
                && visible.width() == view.getWidth() && visible.height() == view.getHeight();
    }

    /**
     * Robolectric draws no frames, so scrolls (a pager's move to its page) go on only as a drawn
     * frame would move them: each of the view's parents computes its scroll.
     */
    private static void frame(View view) {
        // The climb ends at the first parent that is not a View, the view root.
        for (View parent = view; parent != null; parent = parent.getParent() instanceof View ? (View) parent.getParent() : null)
            parent.computeScroll();
    }

    /**
     * Whether the screen hides what lies beneath it: its background is opaque.
     */
    public static boolean opaque(View screen) {
        return screen.getBackground() != null && screen.getBackground().getOpacity() == PixelFormat.OPAQUE;
    }

    /**
     * The texts of the view's visible views, one a line.
     */
    public static String text(View view) {
        List<String> texts = new ArrayList<>();
        // No length limit here, unlike the 120 characters that screen uses.
        texts(view, texts, Integer.MAX_VALUE);
        return String.join("\n", texts);
    }

    /**
     * The activity's fragment of that type, at any depth of child fragments; null when none.
     */
    public static Fragment fragment(FragmentActivity activity, Class<?> type) {
        return fragment(activity.getSupportFragmentManager().getFragments(), type);
    }

    private static Fragment fragment(List<Fragment> fragments, Class<?> type) {
        for (Fragment fragment : fragments) {
            // Depth first: a fragment is matched before its own children, and only added fragments
            // have their child managers searched.
            if (type.isInstance(fragment))
                return fragment;
            Fragment child = fragment.isAdded() ? fragment(fragment.getChildFragmentManager().getFragments(), type) : null;
            if (child != null)
                return child;
        }
        return null;
    }

    /**
     * The shown view under root whose text is the given one; null when there is none.
     */
    public static View find(View root, String text) {
        if (!root.isShown())
            return null;
        // The text must match exactly and in full. A hidden view hides its whole subtree, and the
        // first match in child order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /**
     * The texts of the screen's visible views, then "[dialog]" and the open dialog's texts.
     */
    public static String screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Texts longer than 120 characters are cut there and end with an ellipsis, which keeps the
        // printed screen short.
        texts(activity.getWindow().getDecorView(), texts, 120);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            texts(dialog.getWindow().getDecorView(), texts, 120);
        }
        return String.join("\n", texts);
    }

    private static void texts(View view, List<String> texts, int limit) {
        if (!view.isShown())
            return;
        // Empty TextViews add no line, and a hidden view is skipped together with everything below
        // it.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            texts.add(text.length() > limit ? text.substring(0, limit) + "…" : text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts, limit);
        }
    }
}
