/*
 * Exercises HomeActivity under Robolectric: push messages arrive as service intents with the
 * messaging event action, openAnyURI gets each form of route, and a launch link is handed to
 * AppHost.home. Each test builds its own Home into the home field. The shared helpers are push,
 * which sends one message and waits, and showing, which looks at the last dialog ShadowDialog
 * recorded.
 */
package co.evrato.fancompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.ui.navigation.menu.ProfileFragment;
import co.evrato.fancompanion.ui.navigation.menu.VotingHistoryFragment;
import co.evrato.mercury.react.ui.AppleMusicFragment;
import host.AppHost;
import host.AppRule;

/**
 * Push messages, the routes of openAnyURI and links that launch the app, as Home gets them.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Rule
    public final AppRule app = new AppRule();

    private HomeActivity home;

    @Test
    public void aPushMessageShowsItsDialogAndOkOpensItsTarget() throws Exception {
        home = AppHost.home(null);
        // The two incomplete pushes come first: showing() reads only the latest dialog, so one
        // left over from a complete push would make these checks see it.
        push("The final", "Tonight at eight", null);
        assertFalse(showing());
        push("The final", null, "/voting-history");
        assertFalse(showing());

        push("The final", "Tonight at eight", "/voting-history");
        assertTrue(showing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = AppHost.text(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains("The final") && shown.contains("Tonight at eight"));
        dialog.findViewById(R.id.ok).performClick();
        AppHost.run(500);
        assertTrue(AppHost.fragment(home, VotingHistoryFragment.class) != null);
    }

    @Test
    public void noPushDialogShowsWhileHomeIsPaused() throws Exception {
        home = AppHost.home(null);
        // getDeclaredMethod finds onPause only if HomeActivity declares it itself; calling it
        // directly pauses Home without the rest of the lifecycle, so the push arrives while Home
        // is paused.
        HomeActivity.class.getDeclaredMethod("onPause").invoke(home);
        push("The final", "Tonight at eight", "/voting-history");
        assertFalse(showing());
    }

    @Test
    public void openAnyUriRoutesEachKindOfTarget() throws Exception {
        home = AppHost.home(null);
        // Each route lands differently: /selfie starts another activity with one selfie URL,
        // /profile and /music add fragments, /shop moves the pager to page 3, and /latest with
        // event and element ids opens that element's detail.
        home.openAnyURI("/selfie");
        Intent selfie = shadowOf(home).getNextStartedActivity();
        assertEquals("com.selfie.selfie.SelfieActivity", selfie.getComponent().getClassName());
        assertEquals(1, new JSONArray(selfie.getStringExtra("SELFIE_URLS")).length());
        assertEquals("Selfie filters save label text", selfie.getStringExtra("SAVE_LABEL_TEXT"));

        home.openAnyURI("/profile");
        AppHost.run(500);
        assertTrue(AppHost.fragment(home, ProfileFragment.class) != null);
        // Closes the profile so the following routes start without it open.
        home.closeMenuItemFragment();

        home.openAnyURI("/shop");
        AppHost.run(500);
        assertEquals(3, ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem());

        home.openAnyURI("/music/playlist-1");
        AppHost.run(500);
        AppleMusicFragment music = (AppleMusicFragment) AppHost.fragment(home, AppleMusicFragment.class);
        assertTrue(AppHost.text(music.getView()).contains("\"uri\":\"/music/playlist-1\""));

        home.openAnyURI("/latest?eventId=1001&elementId=5002");
        AppHost.waitFor(() -> home.getLatestFragment().getDetailFragment() != null);
        assertEquals(5002, home.getLatestFragment().getDetailFragment().getElement().getId());
    }

    @Test
    public void aDynamicLinkThatLaunchesTheAppOpensItsTab() throws Exception {
        // The target URL is percent-encoded into the outer link's link parameter, so its own
        // query, appUri=/live, stays whole; page 1 of the pager must end up selected.
        home = AppHost.home(Uri.parse("https://your-app-id.app.goo.gl/?link=" + Uri.encode("https://show.example/open?appUri=/live")));
        AppHost.waitFor(() -> ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem() == 1);
    }

    private void push(String title, String body, String target) throws Exception {
        // Scoped to the app's own package so the app's messaging service receives it; each field
        // is put only when given, so a missing one is absent rather than null.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        if (title != null)
            message.putExtra("title", title);
        if (body != null)
            message.putExtra("body", body);
        if (target != null)
            message.putExtra("target", target);
        RuntimeEnvironment.getApplication().startService(message);
        AppHost.run(500);
    }

    private static boolean showing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }
}
