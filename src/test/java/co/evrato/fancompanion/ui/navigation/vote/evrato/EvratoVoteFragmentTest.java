/*
 * Drives the LViS vote tab through its React side. ReactHost.bridge makes the calls the JS screen
 * would make, while ReactHost.emitted and names read back the events the tab sends to JS. started
 * reads the tab container's text, which names the screen started and its payload. Each test begins
 * with a stored registration ticket or with none, and the stub back end decides ticket validity,
 * event content and connectivity. vote returns Home's EvratoVoteFragment, and blinks polls the
 * tab's title for the "open" text.
 */
package co.evrato.fancompanion.ui.navigation.vote.evrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


import co.evrato.fancompanion.R;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.tools.SecurePrefsTools;
import host.AppHost;
import host.AppRule;
import host.ReactHost;
import stubserver.Backend;
import uk.co.evrato.lvis.core.LViS;

/**
 * The LViS vote tab (EvratoVoteFragment) of the XF_DR and GP_MGP_DR flavors on the stub back end:
 * registration by ticket, the newest vote poll, votes counted by the stub and their results.
 */
@RunWith(RobolectricTestRunner.class)
public class EvratoVoteFragmentTest {

    @Rule
    public final AppRule app = new AppRule();

    private HomeActivity home;

    @Test
    public void aTicketSavedByTheRegistrationScreenSignsTheUserInAndTheVoteIsCounted() throws Exception {
        home = AppHost.home(null);
        home.openTab(2);
        // With no ticket stored, the tab starts the VoteRegistration screen with a JSON payload.
        AppHost.waitFor(() -> started().startsWith("VoteRegistration\npayload: {"));

        // The number of events sent so far is passed to names, so only events after the ticket is
        // saved are checked.
        int before = ReactHost.emitted(home).size();
        ReactHost.bridge("onSaveRegistrationTicket", "{\"is_vote\":true,\"payload\":[\"ticket-ada\"]}");
        AppHost.waitFor(() -> ReactHost.names(home, before).contains("login-successful"));
        ReactHost.bridge("onStartVoting", "{\"is_vote\":true}");
        AppHost.waitFor(() -> started().startsWith("Vote\npayload: {"));
        // The JSON begins right after "Vote\npayload: ". It carries the question and the per-vote
        // and per-user limits.
        JSONObject options = new JSONObject(started().substring("Vote\npayload: ".length()));
        assertEquals("Save one act", options.getJSONObject("question").getString("text"));
        assertEquals(1, options.getInt("max_options_per_vote"));
        assertEquals(3, options.getInt("max_votes_per_user"));
        // The tab's title must show the "open" string within about three seconds.
        assertTrue(blinks());

        // A poll opens in the live event too, after the vote's: the vote still goes to its own poll.
        Backend.call("/stub/events/2001/play", "{\"create\":{\"id\":6014,\"type\":\"prediction\",\"content_type\":\"prediction\","
                + "\"duration\":600,\"fixed\":false,\"custom_fields\":{\"en\":{}},\"data\":{\"id\":9014,\"state\":\"started\","
                + "\"reveal_results_mode\":\"vote\",\"start_at\":" + System.currentTimeMillis() / 1000 + ",\"min_options_per_vote\":1,"
                + "\"max_options_per_vote\":1,\"max_votes_per_user\":1,\"question\":{\"en\":{\"text\":\"Who wins?\"}},"
                + "\"options\":{\"en\":[{\"text\":\"Ada\"},{\"text\":\"Ben\"}]}}}}");
        try {
            // Waits until LViS holds the new element in event 2001 before telling the JS it has
            // rendered.
            AppHost.waitFor(() -> LViS.getInstance().findEventById("2001").findElementById(6014) != null);
            AppHost.run(1000);
            ReactHost.bridge("onJsRendered", "{\"is_live\":false,\"is_vote\":true}");
            int voted = ReactHost.emitted(home).size();
            // Payload [1] chooses option 1, so entry 1 of the results must then have at least one
            // vote.
            ReactHost.bridge("onVote", "{\"is_live\":false,\"is_vote\":true,\"payload\":[1]}");
            AppHost.waitFor(() -> ReactHost.names(home, voted).contains("results"));
            JSONArray results = new JSONObject(ReactHost.last(home, "results")).getJSONArray("payload");
            assertTrue(results.toString(), results.getJSONObject(1).getInt("votes") >= 1);
        } finally {
            // The extra poll is revoked on the stub whatever the outcome.
            Backend.call("/stub/events/2001/play", "{\"revoke\":6014}");
        }
    }

    @Test
    public void anExpiredTicketIsClearedAndTheRegistrationShowsAgain() throws Exception {
        // The flavor and the config URL are set before Home starts, so this run uses them from its
        // first start.
        System.setProperty("fancompanion.flavor", "GP_MGP_DR");
        PrefsTools.writeString("key_project_config_url", "https://config.example/app-static/config-prod.json");
        home = AppHost.home(null);
        home.openTab(2);
        AppHost.waitFor(() -> started().startsWith("VoteRegistration\npayload: {"));
        ReactHost.bridge("onSaveRegistrationTicket", "{\"is_vote\":true,\"payload\":[\"ticket-expired\"]}");
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The expired ticket is cleared from secure prefs, leaving an empty string, and a dialog
        // reports the expiry.
        assertEquals("", SecurePrefsTools.readString("key_registration_ticket"));
        assertTrue(AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("This registration has expired"));
    }

    @Test
    public void offlineTheScreenWaitsAndBackOnlineTheVoteReturns() throws Exception {
        // With a ticket already stored, registration is skipped and the tab opens straight on the
        // Vote screen.
        SecurePrefsTools.writeString("key_registration_ticket", "ticket-ben");
        home = AppHost.home(null);
        home.openTab(2);
        AppHost.waitFor(() -> started().startsWith("Vote\npayload: {"));
        // The stub drops connections for three seconds. Meanwhile the tab shows its progress view
        // with an empty container, and then starts Vote again.
        Backend.call("/stub/drop-connections?seconds=3", null);
        AppHost.waitFor(() -> vote().getView().findViewById(R.id.progress).isShown() && started().isEmpty());
        AppHost.waitFor(() -> started().startsWith("Vote\npayload: {"));
    }

    @Test
    public void afterTooManyShortSessionsTheRegistrationShowsWithAnError() throws Exception {
        SecurePrefsTools.writeString("key_registration_ticket", "ticket-ben");
        home = AppHost.home(null);
        home.openTab(2);
        AppHost.waitFor(() -> started().startsWith("Vote\npayload: {"));
        // LViS reports each lost and regained connection to the tab, as Home passes them on.
        // reconnection_attempts_maximum is 5: the sixth short session in a row is one too many.
        for (int session = 0; session < 9 && !started().startsWith("VoteRegistration"); session++) {
            // Each false-then-true pair is one short session: the container empties on loss and
            // fills again on return. The loop runs at most nine times and stops as soon as
            // registration shows.
            vote().connectionChanged(false);
            AppHost.waitFor(() -> started().isEmpty());
            vote().connectionChanged(true);
            AppHost.waitFor(() -> !started().isEmpty());
        }
        assertTrue(started(), started().startsWith("VoteRegistration\npayload: {"));
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(home.getString(R.string.generic_error)));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void onATabletTheRegistrationScreenShows() throws Exception {
        home = AppHost.home(null);
        home.openTab(2);
        AppHost.waitFor(() -> started().startsWith("VoteRegistration\npayload: {"));
    }

    private EvratoVoteFragment vote() {
        return home.getEvratoVoteFragment();
    }

    private String started() {
        // The container's text is empty when no screen runs; otherwise it is the screen's name,
        // then "payload: " and its JSON.
        return AppHost.text(vote().getView().findViewById(R.id.container));
    }

    /**
     * Polls fifteen times at 200 ms, so three seconds at most, for the title of the tab at index 2
     * to equal the "open" string.
     */
    private boolean blinks() throws Exception {
        String open = home.getString(R.string.open);
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tab_layout);
        TextView title = (TextView) tabs.getTabAt(2).getCustomView().findViewById(R.id.title);
        for (int i = 0; i < 15; i++) {
            AppHost.run(200);
            if (title.getText().toString().equals(open))
                return true;
        }
        return false;
    }
}
