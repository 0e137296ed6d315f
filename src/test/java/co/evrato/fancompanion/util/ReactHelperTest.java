/*
 * Drives the bridge calls that the React screens' JavaScript makes, on a running home screen
 * against the stub back end, and checks what each call leaves behind: a shown or moved view, a
 * started activity, a stored preference, a cached file or a reply emitted back to the script.
 * Every call passes a method name and a JSON object whose "payload" array holds the arguments. The
 * setup waits until the Latest grid has cells, so each test starts from a loaded feed.
 */
package co.evrato.fancompanion.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.model.GridCell;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.navigation.latest.LatestFragment;
import co.evrato.mercury.lvisbindings.Leaderboard;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.tools.SecurePrefsTools;
import host.AppHost;
import host.AppRule;
import host.ReactHost;
import stubserver.Backend;
import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.Event;

/**
 * The bridge methods that the JavaScript of the React screens calls, as it calls them, and the
 * work ReactHelper does for each; the Music, Challenge and Leaderboard screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ReactHelperTest {

    @Rule
    public final AppRule app = new AppRule();

    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        home = AppHost.home(null);
        // The grid fills asynchronously; opening a detail before any cell exists would find no
        // event to show.
        AppHost.waitFor(() -> home.getLatestFragment().getAdapterCells().size() > 0);
    }

    @Test
    public void theBridgeOpensStoresScrollsAndPlaysWhatTheScreenAsksFor() throws Exception {
        LatestFragment latest = home.getLatestFragment();
        Event event = LViS.getInstance().findEventById("1001");
        // Opens element 5002 of event 1001 as a detail, which is the screen whose bridge calls
        // follow.
        latest.showElement(new GridCell(GridCell.Type.Square, event, event.findElementById(5002)));
        AppHost.run(300);

        ReactHost.bridge("onJsRendered", "{\"is_live\":false}");
        AppHost.run(300);
        View emojis = latest.getView().findViewById(R.id.view_emojis_phone);
        assertTrue(emojis.isShown());
        // Two scrolls with a growing offset (60, then 120) count as scrolling down, and the emoji
        // bar slides out, so its translation ends above zero once the one-second animation has
        // run.
        ReactHost.bridge("onScroll", "{\"is_live\":false,\"payload\":[{\"contentOffset\":{\"y\":60}}]}");
        ReactHost.bridge("onScroll", "{\"is_live\":false,\"payload\":[{\"contentOffset\":{\"y\":120}}]}");
        AppHost.run(1000);
        assertTrue(emojis.getTranslationY() > 0);

        ReactHost.bridge("onOpenVideoByUrl", "{\"is_live\":false,\"payload\":[\"https://127.0.0.1/media/clip.mp4\"]}");
        assertEquals("co.evrato.itv.videoplayer.activity.VideoPlayerActivity", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        ReactHost.bridge("onOpenUrl", "{\"is_live\":false,\"payload\":[{\"type\":\"external\",\"url\":\"https://shop.example/merch\"}]}");
        assertEquals("https://shop.example/merch", shadowOf(home).getNextStartedActivity().getDataString());

        ReactHost.bridge("onShowTip", "{\"is_live\":false,\"payload\":[\"tip-reactions\"]}");
        assertTrue(PrefsTools.readSet("key_shown_tips").contains("tip-reactions"));

        ReactHost.bridge("onPlaySound", "{\"is_live\":false,\"payload\":[\"https://127.0.0.1/sounds/applause.mp3\"]}");
        // The cached sound is named by the URL's Java hashCode plus ".mp3", so the test can find
        // the file without asking the helper.
        File sound = new File(home.getExternalCacheDir(), "https://127.0.0.1/sounds/applause.mp3".hashCode() + ".mp3");
        AppHost.waitFor(() -> sound.length() > 0);
        // A byte-for-byte match with the stub's file shows the whole download was written, not
        // just a non-empty prefix.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/www/sounds/applause.mp3").toPath()), Files.readAllBytes(sound.toPath()));

        // This call carries "is_vote" instead of "is_live", and the ticket must still be stored in
        // the encrypted preferences.
        ReactHost.bridge("onSaveRegistrationTicket", "{\"is_vote\":true,\"payload\":[\"ticket-7\"]}");
        assertEquals("ticket-7", SecurePrefsTools.readString("key_registration_ticket"));

        // Asked for after the screen that asks is closed, a URI still opens.
        latest.closeDetailFragment();
        AppHost.run(300);
        ReactHost.bridge("onOpenUri", "{\"is_live\":false,\"payload\":[\"/profile\"]}");
        AppHost.waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null);
    }

    @Test
    public void aLiveGameKeepsItsDataByKeyAndReadsItBack() throws Exception {
        // Asks the stub to start a live poll element 6013 on event 2001, with a start time of now
        // in epoch seconds so it counts as already running.
        Backend.call("/stub/events/2001/play", "{\"create\":{\"id\":6013,\"type\":\"rpoll\",\"content_type\":\"live_play\","
                + "\"duration\":600,\"fixed\":false,\"custom_fields\":{\"en\":{}},\"data\":{\"id\":9013,\"state\":\"started\","
                + "\"reveal_results_mode\":\"vote\",\"start_at\":" + System.currentTimeMillis() / 1000 + ",\"min_options_per_vote\":1,"
                + "\"max_options_per_vote\":1,\"max_votes_per_user\":1,\"question\":{\"en\":{\"text\":\"Play along\"}},"
                + "\"options\":{\"en\":[{\"text\":\"Yes\"},{\"text\":\"No\"}]}}}}");
        try {
            AppHost.waitFor(() -> home.getLiveFragment().getDetailFragment() != null
                    && home.getLiveFragment().getDetailFragment().getClass().getSimpleName().equals("LiveGameFragment"));
            // The emitted count is taken before saving, so the reply waited for below is a new one
            // and not an older emission.
            int before = ReactHost.emitted(home).size();
            // The stored value is itself a JSON string, escaped inside the payload; the read must
            // return exactly that text.
            ReactHost.bridge("saveByKey", "{\"is_live\":true,\"payload\":[{\"key\":\"live-game-6013\",\"json\":\"{\\\"round\\\":2}\"}]}");
            ReactHost.bridge("getByKey", "{\"is_live\":true,\"payload\":[\"live-game-6013\"]}");
            AppHost.waitFor(() -> ReactHost.emitted(home).size() > before);
            String[] reply = ReactHost.emitted(home).get(ReactHost.emitted(home).size() - 1);
            assertEquals("get-by-key", reply[0]);
            JSONObject payload = new JSONObject(reply[1]).getJSONObject("payload");
            assertEquals("{\"round\":2}", payload.getString("json"));
        } finally {
            // Revoking in finally removes the live element even when an assertion fails, so later
            // tests don't see it on event 2001.
            Backend.call("/stub/events/2001/play", "{\"revoke\":6013}");
        }
    }

    @Test
    public void theMusicChallengeAndLeaderboardScreensStartTheirComponents() throws Exception {
        AppHost.run(500);
        // The screens' text holds one "Name\npayload: {...}" block per React component started,
        // which is how the component and its start data are checked.
        String music = AppHost.text(home.findViewById(R.id.view_pager));
        assertTrue(music.contains("Music\npayload: {") && music.contains("\"music_url\":\"https://127.0.0.1/music/playlists.json\""));
        assertTrue(music.contains("ChallengeResults\npayload: {"));

        home.openProfile(null);
        AppHost.run(500);
        home.findViewById(R.id.leaderboard).performClick();
        AppHost.run(500);
        String leaderboard = AppHost.text(home.findViewById(R.id.fragment_container));
        // The expected leaderboard address joins the read endpoint, the stub project's UUID and
        // the "overall" board.
        String base = Leaderboard.readEndpoint + "/api/projects/" + Backend.PROJECT_UUID + "/leaderboards/overall/";
        assertTrue(leaderboard.contains("Leaderboard\npayload: {") && leaderboard.contains(base));
        new JSONArray(Backend.call(base.substring(("https://" + Backend.HOST).length()), null));
    }
}
