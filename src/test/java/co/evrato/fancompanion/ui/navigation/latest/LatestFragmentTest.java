/*
 * Drives the Latest tab through HomeActivity on the stub back end: open builds Home, keeps its
 * LatestFragment and the grid RecyclerView in fields and waits for element 5001, and Backend.call
 * publishes, updates or revokes elements of event 1001 and reads the content tracker while a test
 * runs. Cells are looked up by element id through the adapter's cell list; holder and tap scroll a
 * cell into view before using it, and started activities are read one at a time from the shadow of
 * Home.
 */
package co.evrato.fancompanion.ui.navigation.latest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.model.GridCell;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.misc.AdvancedWebviewFragment;
import co.evrato.fancompanion.ui.navigation.latest.GridAdapter.CellViewHolder;
import co.evrato.mercury.lvisbindings.LViSBridge;
import co.evrato.mercury.tools.InstagramTools;
import com.facebook.react.bridge.ReadableNativeMap;
import host.AppHost;
import host.AppRule;
import stubserver.Backend;

/**
 * The Latest tab on the stub back end, as Home shows it: the grid of the latest events' cells,
 * what a tap on each opens, reactions, filters, share and deep links.
 */
@RunWith(RobolectricTestRunner.class)
public class LatestFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /**
     * All three are set by open, which every test calls first.
     */
    private HomeActivity home;
    private LatestFragment latest;
    private RecyclerView grid;

    @Test
    public void theGridFillsFromTheLatestEventsAndLoadsTheNextOneAtTheEnd() throws Exception {
        open(null);
        // 5008 fills the hero slot and 5003 a rectangle; 5002's cell must show its title and its
        // content-type label.
        assertEquals(GridCell.Type.Hero, cellOf(5008).getType());
        assertEquals(GridCell.Type.Rectangle, cellOf(5003).getType());
        String shown = AppHost.text(cell(5002));
        assertTrue(shown, shown.contains("Rehearsals begin") && shown.contains("Text article"));

        // Scrolled through, each cell shows the tweet panel and the tag line only for its own kind.
        AppHost.waitFor(() -> AppHost.text(cell(5009)).contains("What a night at the final!"));
        for (long elementId : ids()) {
            GridCell each = cellOf(elementId);
            CellViewHolder bound = holder(elementId);
            String id = String.valueOf(elementId);
            // holder scrolls each cell into view first, so isShown reflects its bound state; the
            // tag line check passes for a non-Instagram cell only when its tag line is hidden.
            assertEquals(id, LViSBridge.isShowTweetElement(each.getElement()), bound.tweetText.isShown());
            assertTrue(id, LViSBridge.isInstagramElement(each.getElement()) || !bound.tagLineLabel.isShown());
        }

        // Scrolling to the last cell loads the next event, whose elements 4001 and 4002 must join
        // the list.
        grid.scrollToPosition(latest.getAdapterCells().size() - 1);
        AppHost.waitFor(() -> position(4001) >= 0 && position(4002) >= 0);
    }

    @Test
    public void anElementPublishedLiveComesOnTopThenIsUpdatedAndRevoked() throws Exception {
        open(null);
        // The play endpoint publishes the create into event 1001 live; a new element must land at
        // position 0.
        Backend.call("/stub/events/1001/play", "{\"create\":" + article(5020, "Breaking: the line-up") + "}");
        AppHost.waitFor(() -> position(5020) == 0);
        TextView popup = (TextView) home.findViewById(R.id.popup_new_items);
        assertEquals(home.getString(R.string.new_item), popup.getText().toString());
        // A translation of 0 puts the popup at its resting place; one new item gets the singular
        // text.
        assertEquals(0f, popup.getTranslationY(), 0.1f);

        // Waits over a second between the create and the update that reuses id 5020 with a new
        // title.
        Thread.sleep(1100);
        Backend.call("/stub/events/1001/play", "{\"create\":" + article(5020, "Breaking: the line-up is out") + "}");
        AppHost.waitFor(() -> AppHost.text(cell(5020)).contains("the line-up is out"));

        Backend.call("/stub/events/1001/play", "{\"revoke\":5020}");
        // A revoked element leaves the list, so position turns -1.
        AppHost.waitFor(() -> position(5020) < 0);
    }

    @Test
    public void elementsPublishedWhileScrolledDownComeIntoViewWithATapOnThePopup() throws Exception {
        open(null);
        // Scrolled to the bottom, new elements stay out of view, and the popup takes the plural
        // text once two have arrived.
        grid.scrollToPosition(latest.getAdapterCells().size() - 1);
        AppHost.waitFor(() -> position(4001) >= 0);
        Backend.call("/stub/events/1001/play", "{\"create\":" + article(8150, "Encore announced") + "}");
        Backend.call("/stub/events/1001/play", "{\"create\":" + article(8153, "Encore tickets") + "}");
        TextView popup = (TextView) home.findViewById(R.id.popup_new_items);
        AppHost.waitFor(() -> popup.getText().toString().equals(home.getString(R.string.new_items)) && popup.getTranslationY() == 0f);
        AppHost.tap(popup);
        AppHost.run(2000);
        // The later publish, 8153, must come first, and the grid must be back at its top after the
        // tap.
        assertEquals(ids(8153, 8150), ids().subList(0, 2));
        assertEquals(0, ((android.support.v7.widget.LinearLayoutManager) grid.getLayoutManager()).findFirstVisibleItemPosition());
        // Revoking both removes them, so position returns -1 for each.
        Backend.call("/stub/events/1001/play", "{\"revoke\":8150}");
        Backend.call("/stub/events/1001/play", "{\"revoke\":8153}");
        AppHost.waitFor(() -> position(8150) < 0 && position(8153) < 0);
    }

    @Test
    public void theReconnectionBannerShowsWhileLViSReconnects() throws Exception {
        open(null);
        View banner = home.findViewById(R.id.reconnection_view);
        // Drops the back end's connections for 4 seconds.
        Backend.call("/stub/drop-connections?seconds=4", null);
        // The banner counts down to the next attempt, then says it is retrying; refused attempts
        // make the wait grow.
        AppHost.waitFor(() -> AppHost.text(banner).matches("Reconnecting in ([2-9]|\\d\\d) s"), 30000);
        AppHost.waitFor(() -> AppHost.text(banner).isEmpty());
    }

    @Test
    public void aTapOnEachKindOfCellOpensWhatTheCodeOpensForIt() throws Exception {
        open(null);
        assertEquals("co.evrato.itv.videoplayer.activity.VideoPlayerActivity", tap(5003).getComponent().getClassName());

        // Parallel arrays: details[i] must open fragments[i], whose view text starts with
        // components[i] and a payload for event 1001, e.g. 5013 opens Rater2Fragment showing
        // "Rater-2.0".
        long[] details = {5010, 5001, 5011, 5012, 5013, 5014, 5015, 5016, 5017, 5018, 5019};
        String[] fragments = {"GalleryFragment", "ArticleFragment", "QuizFragment", "RaterFragment", "Rater2Fragment",
                "SwiperFragment", "SwingometerFragment", "RankingPollFragment", "AuditionGameFragment", "PollFragment", "PredictionFragment"};
        String[] components = {"Gallery", "Article", "Quiz", "Rater", "Rater-2.0", "Swipe", "Swing", "RankingPoll", "Bootcamp", "Poll", "Prediction"};
        for (int i = 0; i < details.length; i++) {
            tap(details[i]);
            assertEquals(fragments[i], latest.getDetailFragment().getClass().getSimpleName());
            String started = AppHost.text(latest.getDetailFragment().getView());
            assertTrue(started, started.startsWith(components[i] + "\npayload: {") && started.contains("\"event_id\":\"1001\""));
            // Closed before the next tap, so getDetailFragment names the new detail each time.
            latest.closeDetailFragment();
        }

        tap(5004);
        assertTrue(latest.isGTLFragmentOpen());
        // The get-the-look page loads into the same container as SSTO, so webView reads it from
        // there.
        assertEquals("https://127.0.0.1/pages/get-the-look.html", shadowOf(webView(R.id.ssto_fragment_container)).getLastLoadedUrl());
        latest.removeGTLFragment();

        tap(5007);
        assertTrue(latest.isSSTOFragmentOpen());
        View close = latest.getView().findViewById(R.id.ssto_fragment_container).findViewById(R.id.close_button);
        // Reports the page finished by hand; the close button must stay hidden at first and show a
        // moment later.
        shadowOf(webView(R.id.ssto_fragment_container)).getWebViewClient().onPageFinished(webView(R.id.ssto_fragment_container), "https://127.0.0.1/pages/ssto.html");
        assertFalse(close.isShown());
        AppHost.waitFor(() -> close.isShown());
        assertNotNull(((ImageView) close).getDrawable());
        AppHost.tap(close);
        assertFalse(latest.isSSTOFragmentOpen());

        assertEquals("https://shop.example/sponsor", tap(5006).getDataString());
        assertEquals("https://www.instagram.com/p/stub1/", tap(5008).getDataString());
        String[] oembed = new String[3];
        // The callback copies the first three entries of its array; the assertion right after
        // relies on it having run by the time extractPictureUrl returns, and entry 1 is the
        // picture URL.
        InstagramTools.extractPictureUrl("https://www.instagram.com/p/stub1/", (o, arg) -> System.arraycopy(arg, 0, oembed, 0, 3));
        assertEquals("https://127.0.0.1/img/instagram-stub1.png", oembed[1]);

        // A browser takes the tweet's links, as on a phone.
        android.content.ComponentName browser = new android.content.ComponentName("com.example.browser", "Browser");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(browser);
        android.content.IntentFilter web = new android.content.IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(browser, web);
        AppHost.waitFor(() -> AppHost.text(cell(5009)).contains("What a night at the final!"));
        assertEquals("https://twitter.com/theshow/status/1001", tap(5009).getDataString());
        // Rebound, as a refresh of the reaction counts does, the cell still opens the tweet.
        grid.getAdapter().notifyDataSetChanged();
        AppHost.run(1000);
        assertEquals("https://twitter.com/theshow/status/1001", tap(5009).getDataString());
        CellViewHolder tweet = holder(5009);
        // Its hashtag links to the hashtag's page.
        List<String> links = new ArrayList<>();
        // Collects every URLSpan over the whole tweet text, so the hashtag's link is found
        // wherever it sits.
        for (android.text.style.URLSpan link : ((android.text.Spanned) tweet.tweetText.getText()).getSpans(0, tweet.tweetText.length(), android.text.style.URLSpan.class))
            links.add(link.getURL());
        assertTrue(links.toString(), links.contains("http://twitter.com/hashtag/live"));
        // Each of reply, retweet and like must have an icon and start an activity whose data names
        // the tweet id 1001.
        for (ImageView button : new ImageView[]{tweet.tweetReply, tweet.tweetRetweet, tweet.tweetLike}) {
            assertNotNull(button.getDrawable());
            button.performClick();
            assertTrue(shadowOf(home).getNextStartedActivity().getDataString().contains("1001"));
        }

        // 5005 opens a fragment in Home's own container rather than a detail.
        tap(5005);
        AppHost.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
    }

    @Test
    public void aCellOrDetailUsedAgainForAnotherKindShowsOnlyTheNewOne() throws Exception {
        open(null);
        // A tweet cell rebound to an article before its tweet has loaded opens the article.
        CellViewHolder recycled = holder(5009);
        GridAdapter adapter = (GridAdapter) grid.getAdapter();
        // Binding to the tweet first starts its load; the rebinding to 5001 must win over anything
        // that load brings later, which the 2000 ms wait gives time to arrive.
        adapter.onBindViewHolder(recycled, position(5009));
        adapter.onBindViewHolder(recycled, position(5001));
        AppHost.run(2000);
        recycled.itemView.performClick();
        AppHost.run(300);
        assertEquals("ArticleFragment", latest.getDetailFragment().getClass().getSimpleName());
        latest.closeDetailFragment();

        // An element with no detail of its own leaves the open detail as it is.
        tap(5010);
        // showElement is called directly with the tweet cell while the gallery from 5010 is open.
        latest.showElement(cellOf(5009));
        AppHost.run(300);
        assertEquals("GalleryFragment", latest.getDetailFragment().getClass().getSimpleName());
        assertTrue(latest.getDetailFragment().isAdded());
    }

    @Test
    public void theWebViewsBridgeAnswersOnlyItsOwnSite() throws Exception {
        open(null);
        tap(5007);
        android.webkit.WebView web = webView(R.id.ssto_fragment_container);
        // The page's JavaScript interface is registered as "Android"; its method is reached by
        // reflection and made accessible so the call works whatever the class's visibility.
        Object bridge = shadowOf(web).getJavascriptInterface("Android");
        java.lang.reflect.Method external = bridge.getClass().getMethod("openUrlExternal", String.class);
        external.setAccessible(true);
        String offer = "{\"payload\":{\"url\":\"https://shop.example/offer\"}}";
        // The host reports the page loaded, and the bridge's init call goes to it, before the page calls.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        external.invoke(bridge, offer);
        AppHost.run(300);
        // On the loaded site, the call starts the offer URL as an external activity.
        assertEquals("https://shop.example/offer", shadowOf(home).getNextStartedActivity().getDataString());
        // After navigating to another host and reporting the page start, the same call must start
        // nothing.
        web.loadUrl("https://elsewhere.example/page");
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://elsewhere.example/page", null);
        external.invoke(bridge, offer);
        AppHost.run(300);
        assertNull(shadowOf(home).getNextStartedActivity());
        // A window that a script opens with no link under the touch opens nothing.
        assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, false, null));
    }

    @Test
    public void reactionsAndViewsReachTheContentTracker() throws Exception {
        open(null);
        // Child 0 of the cell's emoji row is love, and each reaction's child 1 is its count, which
        // must read 1 after one tap and reach the tracker.
        LinearLayout love = (LinearLayout) holder(5001).emojisInnerLayout.getChildAt(0);
        love.performClick();
        assertEquals("1", ((TextView) love.getChildAt(1)).getText().toString());
        AppHost.waitFor(() -> tracked(5001).getJSONObject("reactions").optInt("love") == 1);

        tap(5002);
        // Opening the detail counts a view; the detail's own emoji row, with wow at child 1,
        // reports the same way.
        AppHost.waitFor(() -> tracked(5002).getInt("views") >= 1);
        LinearLayout detail = (LinearLayout) latest.getView().findViewById(R.id.view_emojis_phone).findViewById(R.id.emojies_inner_layout);
        LinearLayout wow = (LinearLayout) detail.getChildAt(1);
        wow.performClick();
        assertEquals("1", ((TextView) wow.getChildAt(1)).getText().toString());
        AppHost.waitFor(() -> tracked(5002).getJSONObject("reactions").optInt("wow") == 1);
    }

    @Test
    public void theContestantFilterNarrowsTheGridByTagAndClearingRestoresIt() throws Exception {
        open(null);
        // Size before filtering, compared once the filter is cleared.
        int all = latest.getAdapterCells().size();
        assertNotNull(((ImageView) latest.getView().findViewById(R.id.contestant_filter_icon)).getDrawable());
        latest.getView().findViewById(R.id.contestant_filter_name_layout).performClick();
        AppHost.run(500);
        LinearLayout contestants = (LinearLayout) latest.getView().findViewById(R.id.contestant_filter_container);
        assertTrue(contestants.isShown());
        // The first row holds "all" and Ada; a tap on Ada's name picks her.
        AppHost.tap(((LinearLayout) contestants.getChildAt(0)).getChildAt(1).findViewById(R.id.item_text));
        // ids with arguments builds the expected list; ids() reads the grid, which must hold 5003
        // then 5001.
        assertEquals(ids(5003, 5001), ids());
        latest.setTag(null);
        AppHost.run(500);
        // Compared with >=, since clearing may bring back more cells than were counted before.
        assertTrue(latest.getAdapterCells().size() >= all);

        // The filter button opens the filter over the grid, where a contestant is picked too.
        AppHost.tap(latest.getView().findViewById(R.id.filter_button));
        View filter = latest.getChildFragmentManager().findFragmentById(R.id.filter_fragment_container).getView();
        // The filter must be on screen and opaque, so the grid does not show through it.
        assertTrue(AppHost.onScreen(filter) && AppHost.opaque(filter));
        AppHost.tap(AppHost.find(filter, "Ada"));
        assertEquals(ids(5003, 5001), ids());
        // Picking a contestant also closes the filter.
        assertFalse(filter.isShown());
    }

    @Test
    public void theFilterTabsNarrowTheGridToTheFilteredTag() throws Exception {
        // The DOI flavour shows filter tabs over the grid; it is set before open builds Home.
        System.setProperty("fancompanion.flavor", "DOI");
        open(null);
        android.support.design.widget.TabLayout tabs = (android.support.design.widget.TabLayout) latest.getView().findViewById(R.id.filter_tab_layout);
        assertTrue(tabs.isShown());
        tabs.getTabAt(1).select();
        AppHost.run(500);
        // Tab 1 narrows the grid to the single element 5002; tab 0 shows everything again.
        assertEquals(ids(5002), ids());
        tabs.getTabAt(0).select();
        AppHost.run(500);
        assertTrue(latest.getAdapterCells().size() > 1);
    }

    @Test
    public void shareSendsTheElementsTextAndLink() throws Exception {
        open(null);
        tap(5002);
        // Calls the React bridge's share handler directly, with is_live false, while 5002's detail
        // is open.
        RMApplication.reactBridge.onShare(new ReadableNativeMap(new JSONObject("{\"is_live\":false}")));
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The started activity is a chooser; the share intent is its EXTRA_INTENT, with the
        // element's title as subject and a link naming the event and element ids.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Rehearsals begin", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Watch the show with me! https://show.example/open?eventId=1001&elementId=5002", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aDeepLinkWithAnEventAndAnElementOpensThatElement() throws Exception {
        // The event and element ids sit inside the encoded link, so Home must open 5010's detail
        // without a tap.
        open(Uri.parse("https://your-app-id.app.goo.gl/?link="
                + Uri.encode("https://show.example/open?eventId=1001&elementId=5010")));
        AppHost.waitFor(() -> latest.getDetailFragment() != null);
        assertEquals(5010, latest.getDetailFragment().getElement().getId());
    }

    /**
     * A smallest width of 800 in landscape gives the tablet layout, where a detail opens without a
     * tap, here 5019, and a tap replaces it in detail_container beside the grid.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void onATabletTheDetailStandsBesideTheGrid() throws Exception {
        open(null);
        AppHost.waitFor(() -> latest.getDetailFragment() != null);
        assertEquals(5019, latest.getDetailFragment().getElement().getId());
        tap(5010);
        Fragment detail = latest.getChildFragmentManager().findFragmentById(R.id.detail_container);
        assertEquals("GalleryFragment", detail.getClass().getSimpleName());
        assertTrue(detail.getView().isShown());
    }

    private void open(Uri link) throws Exception {
        home = AppHost.home(link);
        latest = home.getLatestFragment();
        grid = (RecyclerView) latest.getView().findViewById(R.id.grid);
        // Returns once element 5001 is listed, plus 500 ms, so tests start on a filled grid.
        AppHost.waitFor(() -> position(5001) >= 0);
        AppHost.run(500);
    }

    private static String article(long id, String title) {
        // Builds a minimal article element; the title goes in unescaped, so it must hold no quote
        // or backslash.
        return "{\"id\":" + id + ",\"type\":\"data\",\"content_type\":\"article\",\"duration\":0,\"fixed\":false,"
                + "\"custom_fields\":{\"en\":{\"title_text\":\"" + title + "\",\"reactions_set\":\"set_1\"}}}";
    }

    private static JSONObject tracked(long elementId) throws Exception {
        // Reads the tracker's JSON record for the element in event 1001; the body argument is
        // null.
        return new JSONObject(Backend.call("/tracker/1001/" + elementId, null));
    }

    private int position(long elementId) {
        // Linear scan that skips null rows; returns -1 when absent, which cellOf would pass to get
        // and make it throw IndexOutOfBoundsException.
        List<GridCell> cells = latest.getAdapterCells();
        for (int i = 0; i < cells.size(); i++) {
            if (cells.get(i) != null && cells.get(i).getElement().getId() == elementId)
                return i;
        }
        return -1;
    }

    private GridCell cellOf(long elementId) {
        return latest.getAdapterCells().get(position(elementId));
    }

    /**
     * The varargs form builds an expected list; a call with no arguments resolves to the other
     * overload, which reads the grid.
     */
    private List<Long> ids(long... ids) {
        List<Long> list = new ArrayList<>();
        for (long id : ids)
            list.add(id);
        return list;
    }

    private List<Long> ids() {
        List<Long> list = new ArrayList<>();
        // A null cell is the progress row that a load of the next event puts at the end.
        for (GridCell cell : latest.getAdapterCells()) {
            if (cell != null)
                list.add(cell.getElement().getId());
        }
        return list;
    }

    private CellViewHolder holder(long elementId) throws Exception {
        int position = position(elementId);
        // Scrolling first lets the grid bind and lay out the holder;
        // findViewHolderForAdapterPosition returns null for a position that is not laid out.
        grid.scrollToPosition(position);
        AppHost.run(300);
        return (CellViewHolder) grid.findViewHolderForAdapterPosition(position);
    }

    private View cell(long elementId) throws Exception {
        return holder(elementId).itemView;
    }

    /**
     * Taps the element's cell; the activity that it starts, if any.
     */
    private Intent tap(long elementId) throws Exception {
        cell(elementId).performClick();
        AppHost.run(300);
        // getNextStartedActivity takes the oldest start not yet read, so an earlier unread start
        // would be returned here instead.
        return shadowOf(home).getNextStartedActivity();
    }

    private android.webkit.WebView webView(int container) {
        // The container must hold an AdvancedWebviewFragment with a created view, or the cast or
        // the lookup fails.
        return (android.webkit.WebView) ((AdvancedWebviewFragment) latest.getChildFragmentManager()
                .findFragmentById(container)).getView().findViewById(R.id.webview);
    }
}
