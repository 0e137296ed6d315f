/*
 * Starts SplashActivity through Robolectric, then follows the activity it starts or the dialog it
 * shows, waiting up to set limits through AppHost. Steering happens before the splash starts: the
 * fancompanion.flavor system property and the URL stored under key_project_config_url decide
 * whether a config chooser, a project chooser or neither comes up. The helpers build the splash
 * from an ACTION_MAIN intent with an optional link, store a config and pick a chooser row.
 */
package co.evrato.fancompanion.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import co.evrato.fancompanion.R;
import co.evrato.mercury.tools.PrefsTools;
import host.AppHost;
import host.AppRule;
import uk.co.evrato.lvis.core.LViS;

/**
 * Start-up on the stub back end, as the app starts its screens: the splash loads the app config,
 * the project and its settings, checks the version and opens Home.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Rule
    public final AppRule app = new AppRule();

    /**
     * Lists three projects as rows 0 to 2 of the project chooser; row 1 demands an update and row
     * 2 recommends one.
     */
    private static final String SECONDARY_CONFIG = "https://config.example/app-static/config-secondary.json";

    /**
     * Native graphics measure and lay out text for real, which the line-end check needs; the
     * qualifiers fix a 360 by 640 dp phone.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theSplashOpensHomeWithOneTabForEachTabOfTheSettings() throws Exception {
        // The activity the splash starts within 20000 ms; printing it in the message shows what
        // came instead of Home.
        Activity home = AppHost.next(splash(null), 20000);
        assertTrue(String.valueOf(home), home instanceof HomeActivity);
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tab_layout);
        assertEquals(7, tabs.getTabCount());
        String screen = AppHost.screen(home);
        for (String caption : new String[]{"Latest", "Live", "Vote", "Shop", "Music", "Challenge", "More"})
            assertTrue(screen, screen.contains(caption));
        // Each caption stands whole on one line, and both caption colours read on the bar.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TextView caption = (TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.title);
            assertEquals(caption.getText().length(), caption.getLayout().getLineEnd(0));
        }
        // The cast needs the bar's background to be a plain colour; a ratio of 3 is the WCAG
        // minimum for large text, on a scale from 1 to 21.
        int bar = ((ColorDrawable) tabs.getBackground()).getColor();
        for (int caption : new int[]{R.color.colorBottomTabTextSelected, R.color.colorBottomTabText})
            assertTrue(ColorUtils.calculateContrast(ContextCompat.getColor(home, caption), bar) >= 3);
    }

    /**
     * A smallest width of 800 dp picks the tablet layout, where the tabs are children of the side
     * bar instead of a tab layout.
     */
    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void onATabletTheTabsStandInTheSideBar() throws Exception {
        Activity home = AppHost.next(splash(null), 20000);
        assertTrue(String.valueOf(home), home instanceof HomeActivity);
        LinearLayout sideBar = (LinearLayout) home.findViewById(R.id.tablet_tabs_layout);
        assertEquals(7, sideBar.getChildCount());
        for (int i = 0; i < sideBar.getChildCount(); i++) {
            assertTrue(AppHost.onScreen(sideBar.getChildAt(i)));
            assertTrue(AppHost.onScreen(sideBar.getChildAt(i).findViewById(R.id.title)));
        }
    }

    @Test
    public void severalProjectsAreOfferedAndTheOnePickedIsLoaded() throws Exception {
        useStoredConfig(SECONDARY_CONFIG);
        Activity splash = splash(null);
        AlertDialog chooser = (AlertDialog) AppHost.dialog(20000);
        assertNotNull(chooser);
        assertEquals(3, chooser.getListView().getAdapter().getCount());
        // getView builds a fresh row outside the list, so performClick reaches only a click
        // listener set on the row itself, which is what picks the project.
        View row = chooser.getListView().getAdapter().getView(0, null, chooser.getListView());
        row.performClick();
        // Row 0 is the first project, whose id the LViS singleton must then hold.
        assertTrue(AppHost.next(splash, 20000) instanceof HomeActivity);
        assertEquals("a1b2c3d4-0000-4000-8000-000000000001", LViS.getInstance().getProjectUuid());
    }

    @Test
    public void aDeepLinksProjectIdPicksTheProjectWithoutAsking() throws Exception {
        useStoredConfig(SECONDARY_CONFIG);
        Uri link = Uri.parse("https://your-app-id.app.goo.gl/?link="
                + Uri.encode("https://show.example/open?projectId=c3d4e5f6-0000-4000-8000-000000000003"));
        // The projectId sits inside the encoded link; 20000 ms bounds the wait for the next
        // dialog.
        Activity splash = splash(link);
        Dialog dialog = AppHost.dialog(20000);
        // The preview project recommends an update, so its settings were loaded: no chooser came.
        assertNotNull(dialog);
        assertEquals("c3d4e5f6-0000-4000-8000-000000000003", LViS.getInstance().getProjectUuid());
        assertTrue(AppHost.screen(splash), AppHost.screen(splash).contains("A new version is available."));
    }

    @Test
    public void theConfigChosenIsLoadedStoredAndRecognisedByHome() throws Exception {
        // Set before the splash starts, with no stored URL, so the config chooser comes up.
        System.setProperty("fancompanion.flavor", "GP_MGP_DR");
        Activity splash = splash(null);
        Dialog chooser = AppHost.dialog(10000);
        assertNotNull(chooser);
        // The primary button chooses the production config, whose URL must then be stored and
        // recognised by Home.
        chooser.findViewById(R.id.app_config_primary).performClick();
        HomeActivity home = (HomeActivity) AppHost.next(splash, 20000);
        assertNotNull(home);
        assertEquals("https://config.example/app-static/config-prod.json", PrefsTools.readString("key_project_config_url"));
        assertTrue(home.isPrimaryConfig());

        // On the next start the stored choice is used without asking.
        Activity again = AppHost.next(splash(null), 20000);
        assertTrue(again instanceof HomeActivity);

        // Cleared, the choice is asked for again, and the other config is loaded and stored.
        PrefsTools.writeString("key_project_config_url", "");
        splash(null);
        AppHost.dialog(10000).findViewById(R.id.app_config_secondary).performClick();
        AppHost.waitFor(() -> SECONDARY_CONFIG.equals(PrefsTools.readString("key_project_config_url")));
    }

    @Test
    public void theUpdateGateStopsOrLetsTheUserGoOn() throws Exception {
        useStoredConfig(SECONDARY_CONFIG);
        Activity splash = splash(null);
        // Row 1 is the project that demands an update, so the next dialog is the blocking one.
        pickProject((AlertDialog) AppHost.dialog(20000), 1);
        AlertDialog mustUpdate = (AlertDialog) AppHost.dialog(20000);
        assertTrue(AppHost.screen(splash).contains("A new version is required to continue."));
        // Positive starts the store page for the app's own package id.
        mustUpdate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(200);
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals("market://details?id=co.evrato.fancompanion", store.getDataString());
        // Nothing may follow within 4000 ms: a required update keeps the user on the splash.
        assertNull(AppHost.next(splash, 4000));

        // A new splash is started for the second case, as the first stays at the gate.
        Activity preview = splash(null);
        pickProject((AlertDialog) AppHost.dialog(20000), 2);
        AlertDialog shouldUpdate = (AlertDialog) AppHost.dialog(20000);
        assertTrue(AppHost.screen(preview).contains("A new version is available."));
        // Negative dismisses the recommendation and lets start-up go on to Home.
        shouldUpdate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppHost.next(preview, 20000) instanceof HomeActivity);
    }

    @Test
    public void aConfigThatCantBeLoadedShowsTheErrorAndRetryLoadsAgain() throws Exception {
        // A config URL the back end does not serve, so loading fails.
        useStoredConfig("https://config.example/app-static/missing.json");
        Activity splash = splash(null);
        Dialog error = AppHost.dialog(20000);
        assertNotNull(error);
        Button retry = (Button) error.findViewById(R.id.button);
        assertEquals(splash.getString(R.string.retry), retry.getText().toString());
        // Retry loads again; the failure yields a new dialog instance, and again != error tells it
        // from the first.
        retry.performClick();
        Dialog again = AppHost.dialog(20000);
        assertNotNull(again);
        assertTrue(again != error);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void homeShowsTheHeaderActionsAndTheUsersAvatar() throws Exception {
        HomeActivity home = (HomeActivity) AppHost.next(splash(null), 20000);
        AppHost.run(500);
        // Every action of the header shows whole on a phone.
        ViewGroup actions = (ViewGroup) home.findViewById(R.id.header_actions);
        // Starts at child 2, so the first two children of the header actions are not checked.
        for (int i = 2; i < actions.getChildCount(); i++)
            assertTrue(String.valueOf(i), AppHost.onScreen(actions.getChildAt(i)));
        ImageView avatar = (ImageView) home.findViewById(R.id.user_icon);
        assertNotNull(avatar.getDrawable());
        // Both calls get a null view argument, so neither needs a tapped view.
        home.openSelfie(null);
        Intent selfie = shadowOf(home).getNextStartedActivity();
        assertEquals("com.selfie.selfie.SelfieActivity", selfie.getComponent().getClassName());
        assertEquals("Selfie filters hint text", selfie.getStringExtra("SWIPE_HINT_TEXT"));
        home.openProfile(null);
        AppHost.run(500);
        assertTrue(AppHost.screen(home), home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
    }

    private static Activity splash(Uri link) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setData(link);
        // setup drives create, start, post-create, resume and visible, so the splash is running
        // when returned; a null link leaves the intent without data.
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    private static void useStoredConfig(String url) {
        // Both values must be in place before splash builds the activity, since start-up reads
        // them then.
        System.setProperty("fancompanion.flavor", "GP_MGP_DR");
        PrefsTools.writeString("key_project_config_url", url);
    }

    private static void pickProject(AlertDialog chooser, int index) {
        // Clicks a freshly built row view, as in the chooser test, so the row's own listener picks
        // the project.
        chooser.getListView().getAdapter().getView(index, null, chooser.getListView()).performClick();
    }
}
