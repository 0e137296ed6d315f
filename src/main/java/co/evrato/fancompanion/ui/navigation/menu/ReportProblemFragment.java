/*
 * Shows a problem-report form with name, email, phone and question fields. On submit it validates
 * the form on the UI thread, then on a worker thread uploads the Tectonic log manager's logs to a
 * private S3 object and passes the form values plus a link built from that object's key to the
 * Tectonic SDK bridge's question call. Every result comes back to the UI thread through
 * runOnUiThread: success clears the form and shows a toast, and a missing connection, a failed
 * upload or a failed question call each go through showErrorDialog. A back key press on the view
 * or on any input asks a VotingHistoryFragment parent to close this fragment.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.FontTools;
import co.evrato.mercury.tools.NetworkTools;
import co.evrato.mercury.tools.PopupTools;
import co.evrato.mercury.tools.ThreadTools;
import co.evrato.mercury.tools.ValidationTools;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.sybenor.android.sdk.TectonicException;
import com.sybenor.android.sdk.TectonicLogManager;
import com.sybenor.android.sdk.TectonicSDK;
import com.sybenor.android.sdk.TectonicSDKBridge;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import org.json.JSONObject;

import uk.co.evrato.enmasse.core.Enmasse;

/**
 * Most label and error texts come from AppSettings keys, and a few messages come from R.string.
 * The input fields are assigned in onViewCreated and read again by validateForm, sendReport and
 * clearForm.
 */
public class ReportProblemFragment extends Fragment {
    private static final String TAG = ReportProblemFragment.class.getSimpleName();

    private EditText nameInput;
    private EditText emailInput;
    private EditText phoneInput;
    private EditText questionInput;

    /**
     * Overwritten by each showErrorDialog call. The OK button's listener reads this field when it
     * is clicked rather than holding the dialog it was built with.
     */
    private AlertDialog errorDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_report_problem, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView title = (TextView) view.findViewById(R.id.title);
        TextView subtitle = (TextView) view.findViewById(R.id.subtitle);
        TextView nameLabel = (TextView) view.findViewById(R.id.name_label);
        nameInput = (EditText) view.findViewById(R.id.name_text);
        TextView emailLabel = (TextView) view.findViewById(R.id.email_label);
        emailInput = (EditText) view.findViewById(R.id.email_text);
        TextView phoneLabel = (TextView) view.findViewById(R.id.phone_label);
        phoneInput = (EditText) view.findViewById(R.id.phone_text);
        TextView questionLabel = (TextView) view.findViewById(R.id.question_label);
        questionInput = (EditText) view.findViewById(R.id.question_text);
        final Button submit = (Button) view.findViewById(R.id.button_submit);

        // On tablets the submit button gets a fixed width from a dimension resource and is centred
        // horizontally, instead of the width the layout gives it.
        if(RMApplication.isTablet) {
            LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) submit.getLayoutParams();
            buttonParams.width = getResources().getDimensionPixelSize(R.dimen.tablet_medium_ad_width);
            buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
            submit.setLayoutParams(buttonParams);
        }
        //Set text & texts fonts
        title.setText(AppSettings.getString("report_a_problem_title"));
        subtitle.setText(AppSettings.getString("report_a_problem_subtitle"));
        nameLabel.setText(AppSettings.getString("report_a_problem_name"));
        emailLabel.setText(AppSettings.getString("report_a_problem_email"));
        phoneLabel.setText(AppSettings.getString("report_a_problem_phone"));
        questionLabel.setText(AppSettings.getString("report_a_problem_question"));

        FontTools.setFont(getActivity(), title, "fonts/Gotham-Bold.otf");
        FontTools.setFont(getActivity(), subtitle, "fonts/Gotham-Book.otf");
        FontTools.setFont(getActivity(), nameLabel, "fonts/Gotham-Medium.otf");
        FontTools.setFont(getActivity(), emailLabel, "fonts/Gotham-Medium.otf");
        FontTools.setFont(getActivity(), phoneLabel, "fonts/Gotham-Medium.otf");
        FontTools.setFont(getActivity(), questionLabel, "fonts/Gotham-Medium.otf");

        submit.setText(AppSettings.getString("report_a_problem_submit"));
        FontTools.setFont(getActivity(), submit, "fonts/Gotham-Medium.otf");

        //Listener for submit button
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation stays on the UI thread because it may show a dialog. Only the upload
                // and the question call are moved to the worker pool.
                if(validateForm()) {
                    ThreadTools.getWorker().execute(new Runnable() {
                        @Override
                        public void run() {
                            sendReport();
                        }
                    });
                }
                // The submit event is tracked on every tap, whether or not validation passed.
                RMApplication.globalTracker.trackEvent(GATracker.Category.REPORT_PROBLEM, GATracker.Action.SUBMIT);
            }
        });

        //Listen for form back buttons
        view.setFocusableInTouchMode(true);
        // The root view must be focusable and focused to receive key events, so a back press with
        // no input focused still reaches backKeyListener.
        view.requestFocus();
        view.setOnKeyListener(backKeyListener);

        // Each input gets the same listener because a focused EditText receives the key event
        // instead of the root view.
        nameInput.setOnKeyListener(backKeyListener);
        emailInput.setOnKeyListener(backKeyListener);
        phoneInput.setOnKeyListener(backKeyListener);
        questionInput.setOnKeyListener(backKeyListener);
    }

    /**
     * Consumes only the back key's ACTION_DOWN, returning true so the host does not also handle
     * that press. The matching ACTION_UP and all other keys return false and pass through. The
     * press is consumed even when closeSelf finds no VotingHistoryFragment parent and does
     * nothing.
     */
    private View.OnKeyListener backKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    //Pressed back inside the form
                    closeSelf();
                    return true;
                }
            }
            return false;
        }
    };


    //******************** VALIDATE FORM *************************//
    private boolean validateForm() {

        // All four fields are required. A field holding only spaces counts as filled, because
        // TextUtils.isEmpty checks only for null or zero length. At most one dialog is shown per
        // call, and the empty-field check takes precedence over the email check.
        boolean pass = false;

        String name = nameInput.getText().toString();
        String email = emailInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String question = questionInput.getText().toString();

        //Check that user has filled out the form
        if(TextUtils.isEmpty(name) || TextUtils.isEmpty(email) || TextUtils.isEmpty(phone) || TextUtils.isEmpty(question)) {
            showErrorDialog(AppSettings.getString("report_a_problem_error_title"), AppSettings.getString("report_a_problem_error_body"), AppSettings.getString("report_a_problem_error_button"));
        } else {
            //Validate email
            if(!ValidationTools.isValidEmail(email)) {
                showErrorDialog(AppSettings.getString("report_a_problem_error_title"), getString(R.string.incorrect_email), AppSettings.getString("report_a_problem_error_button"));
            } else {
                pass = true;
            }
        }

        return pass;
    }

    //******************** S3 *************************//
    private String uploadLogsToS3() {
        // Returns the full object key on success and null on any failure. sendReport treats null
        // as a failed upload.
        String url = null;

        try {
            String accessKey = AppSettings.getString("aws_access_key_id");
            String secretKey = AppSettings.getString("aws_secret_access_key");
            String regionKey = AppSettings.getString("aws_region");

            // Seconds since the epoch. For example, session id abc at 1500000000 seconds gives the
            // file name abc-1500000000.json.
            long unixTime = System.currentTimeMillis() / 1000L;
            String sessionId = Enmasse.getInstance().getSessionId();
            String fileName = sessionId + "-" + String.valueOf(unixTime) + ".json";
            // The key is the s3_key_prefix setting joined directly to the file name. sendReport
            // later puts the s3_url_prefix setting in front of this same key.
            url = AppSettings.getString("s3_key_prefix") + fileName;

            //Initiate credentials and S3 client
            BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
            AmazonS3 s3 = new AmazonS3Client(credentials);
            // Regions.fromName throws for a name it does not recognise, and the catch below turns
            // that into a null result.
            Region region = Region.getRegion(Regions.fromName(regionKey));
            s3.setRegion(region);

            //Create file from logs
            String textToUpload = TectonicLogManager.getInstance().getLogs().toString();
            // Content length comes from the byte count, not the string length, because UTF-8 can
            // use more than one byte per character.
            byte[] textToUploadAsByteArray = textToUpload.getBytes(Charset.forName("UTF-8"));
            ByteArrayInputStream inputStream = new ByteArrayInputStream(textToUploadAsByteArray);
            ObjectMetadata metaData = new ObjectMetadata();
            metaData.setContentLength(textToUploadAsByteArray.length);
            metaData.setContentType("application/json");

            //Upload text file
            PutObjectRequest request = new PutObjectRequest(AppSettings.getString("s3_bucket"), url, inputStream, metaData);
            // The Private canned ACL gives access to the bucket owner only.
            request.setCannedAcl(CannedAccessControlList.Private);

            //Do request, object is saved to s3
            s3.putObject(request);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Reset so that a key already built before the failure is never returned.
            url = null;
        }

        return url;
    }

    //******************** SEND REPORT *************************//
    private void sendReport() {
        // This method runs on the worker thread, so every UI update below is posted back with
        // runOnUiThread.
        if (NetworkTools.isConnected(getActivity())) {
            //Grab all logs from tectonic and upload them to S3
            String fileUrl = uploadLogsToS3();

            if (fileUrl == null) {
                //Failed to upload the logs
                if (isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String title = AppSettings.getString("report_a_problem_error_title");
                            String message = getString(R.string.report_submit_error_message);
                            String button = AppSettings.getString("report_a_problem_error_button");
                            showErrorDialog(title, message, button);
                        }
                    });
                }
            } else {

                //There is a connection
                String name = nameInput.getText().toString();
                String email = emailInput.getText().toString();
                String phone = phoneInput.getText().toString();
                String question = questionInput.getText().toString();

                String formattedLogsUrl;
                // The prefix and the key are joined with nothing between them, so any separator
                // must already be part of one of them.
                formattedLogsUrl = AppSettings.getString("s3_url_prefix") + fileUrl;


                TectonicSDKBridge.getInstance(getActivity()).question(name, email, phone, question, formattedLogsUrl, new TectonicSDK.Callback() {
                    @Override
                    public void onSuccess(Object result) throws Exception {
                        // The result is cast to JSONObject, but handleSuccess never reads it.
                        handleSuccess((JSONObject) result);
                    }
                    public void handleSuccess(JSONObject object) {
                        if(isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //Success, clear the form and show a toast
                                    clearForm();

                                    PopupTools.showToast(getActivity(), getString(R.string.report_sent_success));
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(TectonicException e) {
                        //Failed for some reason to send
                        if (isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String title = AppSettings.getString("report_a_problem_error_title");
                                    String message = getString(R.string.report_sent_error);
                                    String button = AppSettings.getString("report_a_problem_error_button");
                                    showErrorDialog(title, message, button);
                                }
                            });
                        }
                    }
                });
            }
        } else {
            //There was no connection
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String title = getString(R.string.network_error);
                    String message = getString(R.string.error_no_internet_connection);
                    String button = getString(R.string.ok);

                    showErrorDialog(title, message, button);
                }
            });
        }
    }

    /**
     * Called only from the success path, on the UI thread. Any exception from setText is printed
     * and ignored, so the toast after it still shows.
     */
    private void clearForm() {
        try {
            nameInput.setText("");
            emailInput.setText("");
            phoneInput.setText("");
            questionInput.setText("");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //******************** CUSTOM *************************//
    private void closeSelf() {
        //Inside Voting History Fragment container
        // close itself
        if(getParentFragment() != null && getParentFragment() instanceof VotingHistoryFragment) {
            ((VotingHistoryFragment) getParentFragment()).closeReportProblemFragment();
        }
    }

    /**
     * Builds a dialog from the dialog_error layout and makes it non-cancelable, so only its button
     * closes it. It sizes the window after show() and tracks an error event every time it is
     * shown.
     */
    private void showErrorDialog(String title, String text, String button) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        builder.setCancelable(false);

        // Inflated with a null parent because the builder uses it as the dialog's whole content
        // view.
        final View dialogView = inflater.inflate(R.layout.dialog_error, null);
        TextView titleTextView = (TextView) dialogView.findViewById(R.id.title);
        TextView message = (TextView) dialogView.findViewById(R.id.text);
        final Button buttonOk = (Button) dialogView.findViewById(R.id.button);
        titleTextView.setText(title);
        message.setText(text);
        buttonOk.setText(button);

        FontTools.setFont(getActivity(), titleTextView, "fonts/Gotham-Bold.otf");
        FontTools.setFont(getActivity(), message, "fonts/Gotham-Light.otf");
        FontTools.setFont(getActivity(), buttonOk, "fonts/Gotham-Bold.otf");

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorDialog.dismiss();
            }
        });
        builder.setView(dialogView);

        errorDialog = builder.create();
        // Width is applied after show(). Tablets use a fixed dimension, and phones use 87% of the
        // screen width, truncated: 1080 px gives (int) 939.6 = 939. The window's current height
        // attribute is passed back unchanged, so only the width changes.
        errorDialog.show();
        // dialog width: fixed on tablets, a share of the screen width on phones
        int screenWidth = RMApplication.isTablet ? getResources().getDimensionPixelSize(R.dimen.tablet_dialog_width) :
                (int)(DeviceTools.getDeviceMetrics(getActivity().getApplicationContext()).widthPixels * 0.87);

        // set dialog view width, save window height value
        errorDialog.getWindow().setLayout(screenWidth, errorDialog.getWindow().getAttributes().height);

        if(RMApplication.isTablet) {
            WindowManager.LayoutParams wmlp = errorDialog.getWindow().getAttributes();
            // Moves the dialog right by half of the tab text/image width dimension. For example,
            // 200 px moves it 100 px from where the window's gravity places it.
            wmlp.x = wmlp.x + (getResources().getDimensionPixelSize(R.dimen.tablet_tab_text_image_width) / 2);
            errorDialog.getWindow().setAttributes(wmlp);
        }

        //Track
        RMApplication.globalTracker.trackEvent(GATracker.Category.REPORT_PROBLEM, GATracker.Action.ERROR);
    }
}
