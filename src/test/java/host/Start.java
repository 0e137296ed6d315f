/*
 * Runs the app for the start command rather than testing it. Once the back end is up and the
 * providers exist, it launches SplashActivity with the package's launch intent and loops until the
 * deadline. Each pass lets the app run 200 ms through AppHost.next and moves on to any activity
 * that was started. It prints the screen's text under the activity's name only when that text
 * differs from the last print.
 */
package host;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.evrato.fancompanion.ui.SplashActivity;
import stubserver.Backend;

/**
 * The start command's host (README): launches the manifest's launcher activity, runs the main
 * looper, starts the activities and services the app asks for, and prints what each screen shows
 * whenever that changes. It runs for -Dstart.seconds (60 by default). Not one of the tests: only
 * -Dtest=Start runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Backend.await();
        ServiceHost.installProviders();
        // start.seconds is read as a whole number of seconds; for example, -Dstart.seconds=30 runs
        // for 30 000 ms.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 60);
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity current = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        String shown = null;
        while (System.currentTimeMillis() < end) {
            Activity next = AppHost.next(current, 200);
            if (next != null)
                current = next;
            String now = AppHost.screen(current);
            if (!now.equals(shown)) {
                System.out.println("== " + current.getClass().getSimpleName() + "\n" + now);
                shown = now;
            }
        }
    }
}
