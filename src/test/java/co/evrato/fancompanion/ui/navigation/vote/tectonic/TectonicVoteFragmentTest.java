/*
 * Tests XF_UK's contestant vote tab with one device whose stub account is authenticated with one
 * free vote, and with the stub's customStatus switched on. A vote goes through the confirm dialog,
 * and the thanks text must report the votes left. The unlock dialog leads to the advert screen,
 * and continuing from it returns to voting with five votes left. votes reads the stub's tally for
 * contestant "12" to show each confirmed vote is counted once. customStatus is switched back off
 * in finally, because the stub's variables are shared.
 */
package co.evrato.fancompanion.ui.navigation.vote.tectonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.ui.HomeActivity;
import host.AppHost;
import host.AppRule;
import stubserver.Backend;

/**
 * The contestant vote tab (TectonicVoteFragment), XF_UK's vote tab, on the Tectonic SDK and the
 * stub voting service. The SDK's core runs in J2V8, which has no Arm build: on an Arm machine
 * these tests can't run and are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class TectonicVoteFragmentTest {

    @Rule
    public final AppRule app = new AppRule("XF_UK").withTectonic();

    private static final String DEVICE = "device-contestant-voter";
    private HomeActivity home;

    @Test
    public void freeVotesThenTheAdvertUnlocksMoreAndEachVoteIsCounted() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        Backend.call("/stub/tectonic/accounts/" + DEVICE, "{\"authenticated\":true,\"freeVotesLeft\":1}");
        Backend.call("/stub/tectonic/vars", "{\"customStatus\":true}");
        try {
            home = AppHost.home(null);
            home.openTab(2);
            AppHost.waitFor(() -> screen(R.id.screen_vote).isShown());
            // The pager has two pages, one per contestant. Page 1 is Ben, whose tally is kept
            // under "12".
            assertEquals(2, ((ViewPager) screen(R.id.pager)).getAdapter().getCount());
            int ben = votes("12");
            ((ViewPager) screen(R.id.pager)).setCurrentItem(1);
            AppHost.run(300);
            screen(R.id.button_vote).performClick();
            assertTrue(dialogText().contains(home.getString(R.string.voting_for, "BEN")));
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
            // The tally must rise by one, and the thanks text must report 5 votes left.
            AppHost.waitFor(() -> votes("12") == ben + 1 && dialogText().contains("Thanks for voting for Ben! You have 5 votes left."));

            // After 3.5 seconds, pressing vote opens the unlock dialog, titled with the count of
            // 5.
            AppHost.run(3500);
            screen(R.id.button_vote).performClick();
            assertTrue(dialogText().contains(home.getString(R.string.votes_unlock_title, 5)));
            AppHost.run(1100);
            // The unlock tap comes only after 1.1 more seconds of scheduler time.
            ShadowDialog.getLatestDialog().findViewById(R.id.unlock).performClick();
            AppHost.waitFor(() -> screen(R.id.screen_vote_ad).isShown());
            // The continue button starts out disabled on the advert screen, so waitFor polls until
            // it is enabled.
            AppHost.waitFor(() -> screen(R.id.button_continue_to_voting).isEnabled());
            screen(R.id.button_continue_to_voting).performClick();
            assertTrue(dialogText().startsWith(home.getString(R.string.votes_unlocked_title) + "\n" + home.getString(R.string.votes_unlocked_text)));
            AppHost.waitFor(() -> screen(R.id.screen_vote).isShown()
                    && AppHost.text(screen(R.id.votes_left_title)).equals(home.getString(R.string.free_votes_left, 5)));

            AppHost.run(3500);
            screen(R.id.button_vote).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
            // A second counted vote leaves 4 votes, so the tally must now be two above the
            // starting count.
            AppHost.waitFor(() -> votes("12") == ben + 2 && dialogText().contains("You have 4 votes left."));
        } finally {
            Backend.call("/stub/tectonic/vars", "{\"customStatus\":false}");
        }
    }

    private static int votes(String contestant) throws Exception {
        // optInt gives 0 when the stub has no tally for the contestant yet.
        return new JSONObject(Backend.call("/stub/tectonic/state", null)).getJSONObject("contestantVotes").optInt(contestant);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? AppHost.text(dialog.getWindow().getDecorView()) : "";
    }

    private View screen(int id) {
        // Finds the TectonicVoteFragment among Home's fragments and looks up the view in it.
        // Returns null if the fragment isn't attached.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TectonicVoteFragment)
                return fragment.getView().findViewById(id);
        }
        return null;
    }
}
