/*
 * Checks the "more" tab of HomeActivity, which is pager page 6: its menu items and what each
 * opens, the secret-mode toggle, Xplore tiles, the profile screen with Twitter and Facebook
 * sign-in, and the tablet layout. setUp opens Home and waits until the pager has fully scrolled
 * onto page 6, so every test starts with the menu settled on screen. Sign-in state lives in
 * library singletons, so tearDown clears the Twitter session and the Facebook test resets its
 * token and profile in a finally block. Views are found by their captions through AppHost.find,
 * and the tests wait on conditions before checking wherever a screen changes after a tap.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import co.evrato.fancompanion.R;
import co.evrato.fancompanion.ui.HomeActivity;
import com.facebook.AccessToken;
import com.facebook.Profile;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import host.AppHost;
import host.AppRule;
import host.ReactHost;
import stubserver.Backend;

/**
 * The "more" tab's menus and the profile, as Home opens them, on the stub back end.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /**
     * Set in setUp before each test.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        home = AppHost.home(null);
        home.openTab(6);
        // The pager's move to the tab lasts up to 600 ms of the app's clock, however slow the machine.
        ViewPager pager = (ViewPager) home.findViewById(R.id.view_pager);
        // computeScroll advances the pager's scroller on each poll; the move is done only when
        // scrollX equals six page widths, for example 2160 px on a 360 px wide pager.
        AppHost.waitFor(() -> {
            pager.computeScroll();
            return pager.getCurrentItem() == 6 && pager.getScrollX() == 6 * pager.getWidth();
        });
    }

    @After
    public void tearDown() {
        // The Twitter session is held by the TwitterCore singleton, so a session set by one test
        // would otherwise carry into the next.
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    /**
     * The menu's second tab is selected to bring the More menu up, and the phone-sized qualifiers
     * fix the screen size that the on-screen checks use.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void eachMoreMenuItemOpensWhatItsTypeOpens() throws Exception {
        ((TabLayout) AppHost.fragment(home, MenuFragment.class).getView().findViewById(R.id.tab_layout)).getTabAt(1).select();
        AppHost.run(500);
        View more = AppHost.fragment(home, MoreMenuFragment.class).getView();
        ViewGroup items = (ViewGroup) more.findViewById(R.id.items);
        // Every item of the list must fit on the 360x640 dp screen; the index is the failure
        // message.
        for (int i = 0; i < items.getChildCount(); i++)
            assertTrue(String.valueOf(i), AppHost.onScreen(items.getChildAt(i)));
        tap(more, "About");
        View item = AppHost.fragment(home, MenuItemFragment.class).getView().findViewById(R.id.menu_item_frame_layout);
        // The opened item must be both visible and opaque, so it fully covers the menu beneath it.
        assertTrue(AppHost.onScreen(item) && AppHost.opaque(item));
        WebView page = (WebView) item.findViewById(R.id.web_view);
        assertEquals("https://127.0.0.1/page/about", shadowOf(page).getLastLoadedUrl());
        // Each opened item is closed before the next tap, so the next MenuItemFragment lookup
        // finds the new one.
        home.closeMenuItemFragment();

        tap(more, "Help");
        TabLayout tabs = (TabLayout) AppHost.fragment(home, MenuItemFragment.class).getView().findViewById(R.id.tab_layout);
        assertEquals("FAQ", tabs.getTabAt(0).getText().toString());
        assertEquals("History", tabs.getTabAt(1).getText().toString());
        home.closeMenuItemFragment();

        tap(more, "Voting history");
        assertTrue(AppHost.fragment(home, VotingHistoryFragment.class) != null);
        home.closeMenuItemFragment();

        tap(more, "Vote settings");
        // The vote settings entry opens no screen here; the expected result is the toast asking
        // for the settings app to be installed.
        AppHost.waitFor(() -> "Please install Tectonic Settings app".equals(ShadowToast.getTextOfLatestToast()));

        AppHost.find(more, "Shop online").performClick();
        // The shop entry leaves the app, so it is checked through the URL of the next started
        // activity.
        assertEquals("https://shop.example/", shadowOf(home).getNextStartedActivity().getDataString());
    }

    /**
     * Eight taps alternating left and right, starting on the left, turn secret mode on; the same
     * eight taps turn it off again.
     */
    @Test
    public void eightAlternatingTapsToggleSecretModeAndItsHiddenItems() throws Exception {
        View more = AppHost.fragment(home, MoreMenuFragment.class).getView();
        // The hidden item must be absent before the toggle.
        assertNull(AppHost.find(more, "Backstage pass"));
        for (int i = 0; i < 8; i++)
            more.findViewById(i % 2 == 0 ? R.id.left_btn : R.id.right_btn).performClick();
        AppHost.run(300);
        assertEquals("Secret mode enabled", ShadowToast.getTextOfLatestToast());
        // The view is fetched again after the toggle rather than reusing the earlier one before
        // the hidden item is looked for.
        more = AppHost.fragment(home, MoreMenuFragment.class).getView();
        assertTrue(AppHost.find(more, "Backstage pass") != null);
        for (int i = 0; i < 8; i++)
            more.findViewById(i % 2 == 0 ? R.id.left_btn : R.id.right_btn).performClick();
        AppHost.run(300);
        assertNull(AppHost.find(AppHost.fragment(home, MoreMenuFragment.class).getView(), "Backstage pass"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void anXploreTileExpandsAndItsSubItemsOpen() throws Exception {
        View xplore = AppHost.fragment(home, XploreMenuFragment.class).getView();
        ViewGroup tiles = (ViewGroup) xplore.findViewById(R.id.items);
        for (int i = 0; i < tiles.getChildCount(); i++)
            assertTrue(String.valueOf(i), AppHost.onScreen(tiles.getChildAt(i)));
        // The caption's parents are climbed until one holds sub_items_container, which marks the
        // whole tile rather than just its title row.
        View tile = (View) AppHost.find(xplore, "Play along").getParent();
        while (tile.findViewById(R.id.sub_items_container) == null)
            tile = (View) tile.getParent();
        assertNotNull(((ImageView) tile.findViewById(R.id.item_expand_icon)).getDrawable());
        AppHost.tap(AppHost.find(xplore, "Play along"));
        // The sub-items container must show once the tile has been tapped.
        assertTrue(tile.findViewById(R.id.sub_items_container).isShown());
        ((View) AppHost.find(tile, "How to play").getParent()).performClick();
        AppHost.run(500);
        // The opened item's caption must match the sub-item that was tapped.
        assertEquals("How to play", ((MenuItemFragment) AppHost.fragment(home, MenuItemFragment.class)).getItem().caption);
        home.closeMenuItemFragment();
        ((View) AppHost.find(tile, "My votes").getParent()).performClick();
        AppHost.run(500);
        assertTrue(AppHost.fragment(home, VotingHistoryFragment.class) != null);
    }

    /**
     * The first Twitter sign-in has no session and must fail with a toast; points earned while
     * signed out are then posted to the leaderboard once a session exists and the user signs in.
     */
    @Test
    public void aTwitterSignInShowsTheUserPostsTheScoreAndShowsItsRankUntilSignOut() throws Exception {
        ImageView avatar = (ImageView) home.findViewById(R.id.user_icon);
        home.openProfile(null);
        AppHost.run(500);
        View item = AppHost.fragment(home, MenuItemFragment.class).getView().findViewById(R.id.menu_item_frame_layout);
        assertTrue(AppHost.onScreen(item) && AppHost.opaque(item));
        View profile = AppHost.fragment(home, ProfileFragment.class).getView();
        // Signed out, only the sign-in choices show, each with its word.
        String signedOut = AppHost.text(profile);
        assertTrue(signedOut, signedOut.contains("Facebook") && signedOut.contains("Twitter"));
        assertFalse(profile.findViewById(R.id.sign_out_btn).isShown() || profile.findViewById(R.id.your_score_text).isShown());
        profile.findViewById(R.id.twitter_sign_in).performClick();
        // Each sign-in button first shows a dialog that must be confirmed.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        AppHost.waitFor(() -> home.getString(R.string.failed_to_sign_in_with_twitter).equals(ShadowToast.getTextOfLatestToast()));

        // Points earned before signing in are kept, and posted once the user signs in.
        ReactHost.bridge("onScoreIncrease", "{\"is_live\":false,\"payload\":[40]}");
        TwitterCore.getInstance().getSessionManager().setActiveSession(new TwitterSession(new TwitterAuthToken("token-sam", "secret")));
        profile.findViewById(R.id.twitter_sign_in).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // The header avatar is captured just before sign-in completes, so the wait below passes
        // only once it has been replaced.
        Drawable placeholder = avatar.getDrawable();
        AppHost.waitFor(() -> AppHost.text(profile).contains("Sam") && profile.findViewById(R.id.sign_out_layout).isShown());
        AppHost.waitFor(() -> avatar.getDrawable() != placeholder);
        // The rank must be filled with digits only, which needs the posted score to have been
        // ranked.
        AppHost.waitFor(() -> AppHost.text(profile.findViewById(R.id.your_rank_text)).matches("\\d+"));
        assertFalse(profile.findViewById(R.id.twitter_sign_in).isShown());
        // The overall leaderboard must now hold the 40 points from before sign-in under the
        // signed-in user's name.
        assertTrue(Backend.call("/leaderboard/api/projects/" + Backend.PROJECT_UUID + "/leaderboards/overall/", null).contains("\"value\":40,\"name\":\"Sam\""));

        profile.findViewById(R.id.sign_out_btn).performClick();
        AppHost.waitFor(() -> profile.findViewById(R.id.sign_in_layout).isShown());
        // Signing out puts back the empty-rank text.
        assertEquals(home.getString(R.string.rank_empty_text), ((TextView) profile.findViewById(R.id.your_rank_text)).getText().toString());
    }

    @Test
    public void aFacebookUserShowsWithTheirNameAndPictureInTheProfileAndTheHeader() throws Exception {
        ImageView avatar = (ImageView) home.findViewById(R.id.user_icon);
        Drawable placeholder = avatar.getDrawable();
        home.openProfile(null);
        AppHost.run(500);
        // Facebook's sign-in screen answers with an error, then is cancelled.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            // Resetting first lets the cancelled case prove no toast appeared, since the latest
            // toast text is then null.
            ShadowToast.reset();
            AppHost.fragment(home, ProfileFragment.class).getView().findViewById(R.id.facebook_sign_in).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
            Intent signIn = shadowOf(home).getNextStartedActivityForResult().intent;
            assertEquals("com.facebook.FacebookActivity", signIn.getComponent().getClassName());
            shadowOf(home).receiveResult(signIn, result, null);
            AppHost.run(300);
            assertEquals(result == Activity.RESULT_OK ? home.getString(R.string.failed_to_sign_in_with_facebook) : null,
                    ShadowToast.getTextOfLatestToast());
        }

        // The token and profile are set directly on the Facebook SDK, and the profile is closed
        // and reopened so it reads them.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "stub-app", "fb-1", null, null, null, null, null, null));
        Profile.setCurrentProfile(new Profile("fb-1", "Fay", null, "Example", "Fay Example", null));
        try {
            home.closeMenuItemFragment();
            AppHost.run(500);
            home.openProfile(null);
            AppHost.run(500);
            View profile = AppHost.fragment(home, ProfileFragment.class).getView();
            AppHost.waitFor(() -> AppHost.text(profile).contains("Fay Example") && profile.findViewById(R.id.sign_out_layout).isShown());
            AppHost.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && avatar.getDrawable() != placeholder);
            profile.findViewById(R.id.sign_out_btn).performClick();
            AppHost.waitFor(() -> profile.findViewById(R.id.sign_in_layout).isShown());
            // Signing out must also clear the SDK's current access token.
            assertNull(AccessToken.getCurrentAccessToken());
        } finally {
            // The static Facebook state is cleared even if an assert fails, so later tests start
            // signed out.
            AccessToken.setCurrentAccessToken(null);
            Profile.setCurrentProfile(null);
        }
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void onATabletTheMenusShowAndTheLeaderboardStandsBesideTheProfile() throws Exception {
        assertTrue(AppHost.find(AppHost.fragment(home, MoreMenuFragment.class).getView(), "Voting history") != null);
        home.openProfile(null);
        AppHost.run(1000);
        // On the tablet size the leaderboard shows in the profile's right-hand container.
        assertTrue(AppHost.text(AppHost.fragment(home, ProfileFragment.class).getView().findViewById(R.id.profile_right_container)).contains("Leaderboard"));
    }

    /**
     * Waits 300 ms before tapping the item found by its caption, as each menu tap in these tests
     * does.
     */
    private void tap(View menu, String caption) throws Exception {
        AppHost.run(300);
        AppHost.tap(AppHost.find(menu, caption));
    }
}
