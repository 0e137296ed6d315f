package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import co.evrato.fancompanion.ui.SplashActivity;
import stubserver.Backend;

/**
 * The start command's host (README): launches the manifest's launcher activity, runs the main
 * looper, starts the activities and services the app asks for, and prints what each screen shows
 * (the texts of its visible views, and of its open dialog) whenever that changes. It runs for
 * -Dstart.seconds (60 by default). Not one of the tests: only -Dtest=Start runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Backend.await();
        ServiceHost.installProviders();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 60);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity current = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        String shown = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            ServiceHost.deliver();
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                current = Robolectric.buildActivity(type, next).setup().get();
            }
            String now = screen(current);
            if (!now.equals(shown)) {
                System.out.println("== " + current.getClass().getSimpleName() + "\n" + now);
                shown = now;
            }
            Thread.sleep(200);
        }
    }

    static String screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            texts(dialog.getWindow().getDecorView(), texts);
        }
        return String.join("\n", texts);
    }

    private static void texts(View view, List<String> texts) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            texts.add(text.length() > 120 ? text.substring(0, 120) + "…" : text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
