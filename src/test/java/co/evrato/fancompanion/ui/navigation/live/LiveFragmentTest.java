/*
 * Drives the Live tab of HomeActivity by posting scripted actions to the back end and checking
 * what the tab and its React screen show in response. open() builds Home and caches it and its
 * LiveFragment in fields that every later step reads. play() sends create, stop, reveal and revoke
 * actions to an event's play endpoint, and semiFinal() publishes listing 2002 with start and end
 * times measured from the current second. Each check that depends on a back-end change sits behind
 * an AppHost.waitFor condition rather than being asserted straight after the call.
 */
package co.evrato.fancompanion.ui.navigation.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


import co.evrato.fancompanion.R;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.util.PointsHelper;
import host.AppHost;
import host.AppRule;
import host.ReactHost;
import stubserver.Backend;
import uk.co.evrato.lvis.core.LViS;

/**
 * The Live tab on the stub back end, as Home shows it: the newest live event's last element, its
 * React screen fed by LViS, the SSTO overlay, the countdown and the end-of-episode dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    /**
     * Both fields stay null until open() runs, so every test must call it before touching them.
     */
    private HomeActivity home;
    private LiveFragment live;

    @Test
    public void theLastElementOfTheLiveEventShowsItsScreenFedByLViS() throws Exception {
        // The countdown text is what the tab falls back to when no element is shown, so waiting
        // for it makes the create below start from a known screen.
        open();
        AppHost.waitFor(() -> AppHost.text(live.getView()).contains("Countdown zero title"));

        // Element 6010 carries a prediction whose own data id is 9010; later stop and reveal
        // actions name 9010, while revoke names 6010.
        play("2001", "{\"create\":" + prediction() + "}");
        AppHost.waitFor(() -> live.getDetailFragment() != null);
        assertEquals("PredictionFragment", live.getDetailFragment().getClass().getSimpleName());
        String started = AppHost.text(live.getDetailFragment().getView());
        assertTrue(started, started.startsWith("Prediction\npayload: {") && started.contains("\"question\"")
                && started.contains("\"is_live\":true") && started.contains("\"fixed_duration\":true"));

        // Only names emitted after this count are read below, so messages sent while the screen
        // was opening cannot satisfy the waits.
        int before = ReactHost.emitted(home).size();
        ReactHost.bridge("onJsRendered", "{\"is_live\":true}");
        AppHost.waitFor(() -> ReactHost.names(home, before).contains("duration"));
        ReactHost.bridge("onVote", "{\"is_live\":true,\"payload\":[1]}");
        AppHost.waitFor(() -> ReactHost.names(home, before).contains("voted"));
        // Both counters are read before the bridge calls so the asserts check deltas: a score
        // payload of 25 must add exactly 25 points and one interaction call exactly 1.
        int points = PointsHelper.getPoints(live.getEvent()), interactions = PointsHelper.getInteractions(live.getEvent());
        ReactHost.bridge("onScoreIncrease", "{\"is_live\":true,\"payload\":[25]}");
        ReactHost.bridge("onInteractionIncrease", "{\"is_live\":true}");
        assertEquals(points + 25, PointsHelper.getPoints(live.getEvent()));
        assertEquals(interactions + 1, PointsHelper.getInteractions(live.getEvent()));
        assertTrue(PointsHelper.isElementHasPoints(live.getDetailFragment().getElement()));
        // Its results show once it stops, from the service's final tally.
        assertFalse(ReactHost.names(home, before).contains("results"));
        play("2001", "{\"stop\":9010}");
        AppHost.waitFor(() -> ReactHost.names(home, before).contains("stopped") && ReactHost.names(home, before).contains("results"));
        // The check is loose: the last results message must contain the character 1 anywhere, and
        // the whole emitted list is the failure message.
        assertTrue(ReactHost.emitted(home).toString(), ReactHost.last(home, "results").contains("1"));
        play("2001", "{\"reveal\":9010,\"winner\":2}");
        AppHost.waitFor(() -> ReactHost.names(home, before).contains("revealed"));
        // An element that the live tab has no screen for takes the last one off, for the info screen.
        play("2001", "{\"create\":{\"id\":6012,\"type\":\"data\",\"content_type\":\"article\",\"duration\":0,\"fixed\":false,"
                + "\"custom_fields\":{\"en\":{\"title_text\":\"Backstage\"}}}}");
        // An article element empties the detail container and leaves the countdown showing, as the
        // next assert checks.
        AppHost.waitFor(() -> live.getChildFragmentManager().findFragmentById(R.id.live_fragment_container) == null);
        assertTrue(AppHost.text(live.getView()).contains("Countdown zero title"));
        // The article is revoked again so only 6010 and the SSTO element remain for the rest of
        // the test.
        play("2001", "{\"revoke\":6012}");

        play("2001", "{\"create\":{\"id\":6011,\"type\":\"data\",\"content_type\":\"ssto\",\"duration\":0,\"fixed\":false,"
                + "\"custom_fields\":{\"en\":{\"url\":\"https://127.0.0.1/pages/live-ssto.html\"}}}}");
        // The SSTO element is placed in its own container, separate from the detail fragment's.
        AppHost.waitFor(() -> live.getChildFragmentManager().findFragmentById(R.id.ssto_fragment_container) != null);
        play("2001", "{\"revoke\":6011}");
        AppHost.waitFor(() -> live.getChildFragmentManager().findFragmentById(R.id.ssto_fragment_container) == null);
        // Revoking 6010 last removes the prediction, which brings the countdown screen back.
        play("2001", "{\"revoke\":6010}");
        AppHost.waitFor(() -> AppHost.text(live.getView()).contains("Countdown zero title"));
    }

    @Test
    public void anUpcomingEventCountsDownAndItsEndShowsThePointsOfTheEpisode() throws Exception {
        // The property is set before open(), so the app can read it when Home starts.
        System.setProperty("fancompanion.flavor", "XF_UK");
        open();
        home.openTab(1);
        // The event is published an hour ahead, so that its countdown shows however slow the
        // machine is; then the operator starts it, and ends it once it shows as started.
        semiFinal(3600, 3604, "e4");
        try {
            // The pattern accepts 01:00:00 or anything from 00:50:00 to 00:59:59; for example, an
            // event due 3600 s ahead shows 01:00:00 at once or 00:59:58 two seconds later.
            AppHost.waitFor(() -> live.getEvent() != null && live.getEvent().getId().equals("2002")
                    && AppHost.text(live.getView()).matches("(?s).*Countdown title\n(00:5\\d:\\d\\d|01:00:00).*"));
            // A known total makes the end-of-episode dialog checkable; 1234 points must show with
            // grouping as "1,234".
            PointsHelper.increasePoints(live.getEvent(), 1234);
            semiFinal(0, 3600, "e5");
            AppHost.waitFor(() -> AppHost.text(live.getView()).contains("Countdown zero title"));
            // Start 4 s ago and end now puts the event in the past, which brings up the summary
            // dialog and the "No tx title" text.
            semiFinal(-4, 0, "e6");
            AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertTrue(AppHost.text(live.getView()).contains("No tx title"));
            Dialog summary = ShadowDialog.getLatestDialog();
            assertEquals("1,234", ((TextView) summary.findViewById(R.id.points)).getText().toString());
            AppHost.tap(summary.findViewById(R.id.close_button));
            assertFalse(summary.isShowing());
        } finally {
            // Listing 2002 is removed even when an assert fails, so it cannot leak into other
            // tests.
            Backend.call("/stub/listings", "{\"remove\":\"2002\"}");
        }
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void onATabletTheLiveTabShowsTheSameScreens() throws Exception {
        open();
        // The tablet qualifiers must still lead to the same countdown screen.
        AppHost.waitFor(() -> AppHost.text(live.getView()).contains("Countdown zero subtitle"));
    }

    /**
     * Times are Unix seconds relative to now; for example, at now = 1000, startsIn -4 and endsIn 0
     * publish start_at 996 and end_at 1000. The listing is always sent with started true and
     * on_hold false.
     */
    private static void semiFinal(long startsIn, long endsIn, String digest) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Backend.call("/stub/listings", "{\"add\":{\"id\":\"2002\",\"name\":\"Semi final\",\"start_at\":" + (now + startsIn)
                + ",\"end_at\":" + (now + endsIn) + ",\"started\":true,\"on_hold\":false,\"extra_time\":0,\"digest\":\"" + digest + "\","
                + "\"custom_fields\":{\"en\":{\"event_type\":\"live\"}}}}");
    }

    private void open() throws Exception {
        home = AppHost.home(null);
        live = home.getLiveFragment();
    }

    private static String prediction() {
        // start_at is the current second, so the 60-second prediction is already running when
        // created, with one vote of one option allowed.
        long now = System.currentTimeMillis() / 1000;
        return "{\"id\":6010,\"type\":\"prediction\",\"content_type\":\"prediction\",\"duration\":60,\"fixed\":true,"
                + "\"custom_fields\":{\"en\":{}},\"data\":{\"id\":9010,\"state\":\"started\",\"reveal_results_mode\":\"close\","
                + "\"start_at\":" + now + ",\"min_options_per_vote\":1,\"max_options_per_vote\":1,\"max_votes_per_user\":1,"
                + "\"question\":{\"en\":{\"text\":\"Who wins tonight?\"}},\"options\":{\"en\":[{\"text\":\"Ada\"},{\"text\":\"Ben\"}]}}}";
    }

    private static void play(String eventId, String action) throws Exception {
        Backend.call("/stub/events/" + eventId + "/play", action);
    }
}
