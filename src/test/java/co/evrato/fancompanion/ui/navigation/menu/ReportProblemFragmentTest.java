/*
 * Drives one pass through Home's menu from the voting history to a sent report. The test first
 * gives the device a fixed ANDROID_ID and checks that the history list has one row per entry in
 * TectonicLogManager's log. It then submits the report form empty, then with a malformed email,
 * then valid. The valid submit is confirmed three ways: a success toast, the newest question in
 * the stub's state, and the log file fetched back from the location that question names. fill sets
 * the four form fields, and dialogText reads whichever dialog is showing.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.ui.HomeActivity;
import com.sybenor.android.sdk.TectonicLogManager;
import host.AppHost;
import host.AppRule;
import stubserver.Backend;

/**
 * Voting history and Report a problem, as Home opens them: the SDK's local log listed, the form
 * checked, the log uploaded to S3 and the question sent through the Tectonic SDK to the stub. The
 * SDK's core runs in J2V8, which has no Arm build: on an Arm machine this can't run and is skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportProblemFragmentTest {

    @Rule
    public final AppRule app = new AppRule("DOI").withTectonic();

    private HomeActivity home;

    @Test
    public void theHistoryListsTheLogAndAReportIsCheckedUploadedAndSent() throws Exception {
        // The ID is written before Home is started, so the app runs as this device from its first
        // start.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-reporter");
        home = AppHost.home(null);
        home.openTab(2);
        // The tab gets three seconds of scheduler time to load before the history URI is opened.
        AppHost.run(3000);
        home.openAnyURI("/voting-history");
        AppHost.run(500);
        VotingHistoryFragment history = (VotingHistoryFragment) AppHost.fragment(home, VotingHistoryFragment.class);
        ListView list = (ListView) history.getView().findViewById(R.id.history_list);
        // Equal counts would also pass with an empty log, so the next assertion demands at least
        // one row.
        assertEquals(TectonicLogManager.getInstance().getLogs().length(), list.getAdapter().getCount());
        assertTrue(list.getAdapter().getCount() > 0);

        history.getView().findViewById(R.id.button_report).performClick();
        AppHost.run(300);
        ReportProblemFragment report = (ReportProblemFragment) AppHost.fragment(home, ReportProblemFragment.class);
        report.getView().findViewById(R.id.button_submit).performClick();
        // The empty form is refused with the error body in a dialog. When no dialog shows,
        // dialogText returns an empty string, so this check fails cleanly instead of throwing.
        assertTrue(dialogText().contains("Report a problem error body"));
        // Every field is filled, but the email has no '@', so the refusal here comes from the
        // email check alone.
        fill(report, "Sam", "sam.example.org", "0123", "My vote did not count");
        report.getView().findViewById(R.id.button_submit).performClick();
        assertTrue(dialogText().contains(home.getString(R.string.incorrect_email)));

        fill(report, "Sam", "sam@example.org", "0123", "My vote did not count");
        report.getView().findViewById(R.id.button_submit).performClick();
        // The upload and the send finish asynchronously, so waitFor polls until the success toast
        // appears as the sign that both are done.
        AppHost.waitFor(() -> home.getString(R.string.report_sent_success).equals(ShadowToast.getTextOfLatestToast()));
        JSONArray questions = new JSONObject(Backend.call("/stub/tectonic/state", null)).getJSONArray("questions");
        // The last question is taken, so questions left in the stub's shared state by earlier runs
        // don't matter.
        JSONObject question = questions.getJSONObject(questions.length() - 1);
        assertTrue(question.toString(), question.toString().contains("My vote did not count") && question.toString().contains("sam@example.org"));
        // The question carries the uploaded log's location. Fetching it back shows the upload body
        // is exactly the log's JSON text.
        String uploaded = Backend.call(question.getString("logfile"), null);
        assertEquals(TectonicLogManager.getInstance().getLogs().toString(), uploaded);
    }

    private static void fill(ReportProblemFragment report, String name, String email, String phone, String question) {
        ((EditText) report.getView().findViewById(R.id.name_text)).setText(name);
        ((EditText) report.getView().findViewById(R.id.email_text)).setText(email);
        ((EditText) report.getView().findViewById(R.id.phone_text)).setText(phone);
        ((EditText) report.getView().findViewById(R.id.question_text)).setText(question);
    }

    /**
     * Returns the visible text of the newest dialog, or an empty string when there is none or it
     * has been dismissed. Callers can therefore use contains without a null check.
     */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? AppHost.text(dialog.getWindow().getDecorView()) : "";
    }
}
