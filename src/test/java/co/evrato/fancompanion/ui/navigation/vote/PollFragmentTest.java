/*
 * Tests the DOI flavor's poll vote screen on the Tectonic SDK against the stub voting service,
 * with each test using its own device ID. open sets ANDROID_ID, marks that account as
 * authenticated on the stub if asked, then starts Home and opens the tab at index 2. screen finds
 * the PollFragment among Home's fragments and looks up a view inside it. Tests change the stub's
 * variables or the SDK's service ID and wait for the screen that follows. Finally blocks put those
 * shared settings back, so later tests start with the poll open.
 */
package co.evrato.fancompanion.ui.navigation.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.ui.HomeActivity;
import com.sybenor.android.sdk.TectonicSDKBridge;
import host.AppHost;
import host.AppRule;
import stubserver.Backend;

/**
 * The poll vote tab (VoteFragment) on the Tectonic SDK, its JS core and the stub voting service,
 * as Home shows it for the DOI flavor. The core runs in J2V8, which has no Arm build: on an Arm
 * machine these tests can't run and are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class PollFragmentTest {

    @Rule
    public final AppRule app = new AppRule("DOI").withTectonic();

    private HomeActivity home;

    @Test
    public void registeringRunsTheLicenceCheckWhichRefuses() throws Exception {
        // Unauthenticated on the stub, this device gets the licence check, and the stub refuses
        // it; the refusal arrives as a toast.
        open("device-unregistered", false);
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(home.getString(R.string.error_licensing_verification_failed)));
        assertTrue(screen(R.id.screen_register_to_vote).isShown());
        assertTrue(AppHost.text(screen(R.id.screen_register_to_vote)).startsWith(
                home.getString(R.string.register_to_vote_title) + "\n" + home.getString(R.string.register_to_vote_info)));
        // After the refusal, the register button is still enabled.
        assertTrue(screen(R.id.button_register_to_vote).isEnabled());
    }

    @Test
    public void aSignedInDeviceAnswersEachQuestionConfirmsAndIsThanked() throws Exception {
        open("device-voter", true);
        AppHost.waitFor(() -> screen(R.id.screen_vote).isShown());
        assertTrue(AppHost.text(screen(R.id.screen_vote)).contains("Who should win?"));
        for (int arrow : new int[]{R.id.arrow_left, R.id.arrow_right})
            assertNotNull(((ImageView) screen(arrow)).getDrawable());
        Button vote = (Button) screen(R.id.button_vote);
        // The button names the option currently selected, which is Ada for the first question.
        assertEquals(home.getString(R.string.vote_for, "Ada"), vote.getText().toString());
        vote.performClick();
        AppHost.waitFor(() -> AppHost.text(screen(R.id.screen_vote)).contains("Who sang best?"));
        // Ada, chosen already, is left out of the second question.
        assertEquals(home.getString(R.string.vote_for, "Cleo"), vote.getText().toString());
        // The count is read before the final vote, with optInt giving 0 when the key is absent.
        // This makes the later check relative to whatever earlier runs left behind.
        int before = new JSONObject(Backend.call("/stub/tectonic/state", null)).getJSONObject("answerCounts").optInt("723");
        vote.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog joins both answers as "Ada and Cleo".
        assertTrue(AppHost.text(confirm.getWindow().getDecorView()).contains("Ada and Cleo"));
        confirm.findViewById(R.id.confirm).performClick();
        AppHost.waitFor(() -> screen(R.id.screen_thanks_for_voting).isShown());
        // A rise of exactly one shows that confirming submitted the poll once.
        assertEquals(before + 1, new JSONObject(Backend.call("/stub/tectonic/state", null)).getJSONObject("answerCounts").getInt("723"));
        assertTrue(AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(home.getString(R.string.voted_for, "Ada and Cleo")));

        // Started again, the app still knows the poll is answered.
        home = AppHost.home(null);
        home.openTab(2);
        AppHost.waitFor(() -> screen(R.id.screen_thanks_for_voting).isShown());
    }

    @Test
    public void changesOnTheServiceReachTheScreen() throws Exception {
        open("device-watcher", true);
        AppHost.waitFor(() -> screen(R.id.screen_vote).isShown());
        try {
            // Setting polls.7.pollOpen to false switches the screen to voting-not-open, and
            // setting it back to true restores the vote screen.
            Backend.call("/stub/tectonic/vars", "{\"polls.7.pollOpen\":false}");
            AppHost.waitFor(() -> screen(R.id.screen_voting_not_open).isShown());
            Backend.call("/stub/tectonic/vars", "{\"polls.7.pollOpen\":true}");
            AppHost.waitFor(() -> screen(R.id.screen_vote).isShown());
            Backend.call("/stub/tectonic/vars", "{\"liveMessage\":\"Lines close in five minutes\"}");
            AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Lines close in five minutes"));
        } finally {
            // Both variables are reset whatever the outcome, because the stub's state outlives the
            // test; the empty liveMessage clears the message.
            Backend.call("/stub/tectonic/vars", "{\"polls.7.pollOpen\":true,\"liveMessage\":\"\"}");
        }
    }

    @Test
    public void theSettingsAppsServiceInABlockedCountryShowsTheGeoBlockError() throws Exception {
        open("device-abroad", true);
        AppHost.waitFor(() -> screen(R.id.screen_vote).isShown());
        try {
            // onActivityResult is called directly with request code 33 and a JSON body whose sid
            // becomes the SDK's service ID.
            home.onActivityResult(33, HomeActivity.RESULT_OK, new Intent().putExtra("json", "{\"sid\":2}"));
            assertEquals(2, TectonicSDKBridge.getInstance(home).getServiceID());
            AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && AppHost.text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(home.getString(R.string.error_geo_location)));
            // Behind the geo-block dialog, the no-connection screen shows its title and text.
            assertEquals(home.getString(R.string.no_connection_title) + "\n" + home.getString(R.string.no_connection_text),
                    AppHost.text(screen(R.id.screen_no_connection)));
        } finally {
            // The service ID goes back to 1, and the scheduler then runs for 11 seconds before the
            // next test.
            TectonicSDKBridge.getInstance(home).setServiceID(1);
            AppHost.run(11000);
        }
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp")
    public void onATabletTheVoteScreenShowsTheQuestion() throws Exception {
        open("device-tablet", true);
        AppHost.waitFor(() -> screen(R.id.screen_vote).isShown());
        assertTrue(AppHost.text(screen(R.id.screen_vote)).contains("Who should win?"));
    }

    private void open(String device, boolean signedIn) throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        if (signedIn)
            Backend.call("/stub/tectonic/accounts/" + device, "{\"authenticated\":true}");
        home = AppHost.home(null);
        home.openTab(2);
    }

    private View screen(int id) {
        // Searches Home's current fragments for the PollFragment and looks up the view in it.
        // Returns null if no PollFragment is attached.
        for (android.support.v4.app.Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PollFragment)
                return fragment.getView().findViewById(id);
        }
        return null;
    }
}
