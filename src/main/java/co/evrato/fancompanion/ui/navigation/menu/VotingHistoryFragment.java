/*
 * Shows the entries held by TectonicLogManager as a list with the newest entry first, and lets the
 * user open a child fragment for reporting a problem. onViewCreated sets up the buttons, widening
 * them on tablets, reads the log array once into the logs field and attaches the anonymous
 * adapter. The adapter reverses positions and turns each JSON object into "Key: value" lines
 * through getReadableString and toTitle. The report fragment is kept in reportFragment so that
 * closeReportProblemFragment can remove it later. Each lifecycle callback is passed to
 * MeldelioActivityHandler before it calls super.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.tools.FontTools;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;
import com.sybenor.android.sdk.TectonicLogManager;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VotingHistoryFragment extends Fragment {
    /**
     * Set when the report button adds the child fragment and cleared by
     * closeReportProblemFragment, so null means no report fragment is currently held.
     */
    private Fragment reportFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView",
                new Object[]{inflater, parent, savedInstanceState});
        return inflater.inflate(R.layout.fragment_voting_history, parent, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onViewCreated", new Object[]{v, savedInstanceState});
        super.onViewCreated(v, savedInstanceState);

        final Button btnReport = (Button) v.findViewById(R.id.button_report);
        final Button restoreBtn = (Button) v.findViewById(R.id.button_restore_purchase);

        // On tablets both buttons take the tablet_medium_ad_width dimension. The casts assume that
        // both buttons sit in a RelativeLayout.
        if (RMApplication.isTablet) {
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) btnReport.getLayoutParams();
            rlParams.width = getResources().getDimensionPixelSize(R.dimen.tablet_medium_ad_width);
            btnReport.setLayoutParams(rlParams);

            rlParams = (RelativeLayout.LayoutParams) restoreBtn.getLayoutParams();
            rlParams.width = getResources().getDimensionPixelSize(R.dimen.tablet_medium_ad_width);
            restoreBtn.setLayoutParams(rlParams);

            v.setBackgroundResource(R.drawable.menu_background_tablet);
        }

        btnReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                // Show fragment for reporting a problem.
                reportFragment = new ReportProblemFragment();
                // A new ReportProblemFragment replaces whatever is in child_fragment_container and
                // is tagged with its class's simple name. commitAllowingStateLoss lets the
                // transaction run even after state has been saved, but the change may then be lost
                // on restore.
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(
                                R.id.child_fragment_container,
                                reportFragment,
                                ReportProblemFragment.class.getSimpleName()
                        )
                        .commitAllowingStateLoss();
            }
        });
        FontTools.setFont(getActivity(), btnReport, "fonts/Gotham-Medium.otf");
        FontTools.setFont(getActivity(), restoreBtn, "fonts/Gotham-Medium.otf");
        btnReport.setText(AppSettings.getString("report_a_problem_button"));


        ListView listView = (ListView) v.findViewById(R.id.history_list);
        // logs must be set before the adapter is attached, because getCount reads logs.length()
        // and would throw if logs were still null. The logs are read once per created view, so
        // newer entries only appear when the view is recreated.
        logs = TectonicLogManager.getInstance().getLogs();
        listView.setAdapter(historyAdapter);
        v.setFocusableInTouchMode(true);
        v.requestFocus();
    }

    /**
     * Builds one "Title: value" line for each key, in the order jo.keys() returns them. The
     * "error" key is dropped only when its value reads "false". For example,
     * {"vote":"yes","error":"false"} gives "Vote: yes". Exceptions go back to getView, which shows
     * a fallback message.
     */
    private String getReadableString(JSONObject jo) throws Exception{
        Meldelio.evaluateEvent(this, "getReadableString", new Object[]{jo});
        StringBuilder sb = new StringBuilder();
        Iterator<String> keys = jo.keys();
        while (keys.hasNext()){
            String key = keys.next();
            String val = jo.getString(key);
            if (!key.equals("error") || (key.equals("error") && !val.equals("false"))) {
                sb.append(toTitle(key)).append(": ").append(val).append("\n");
            }
        }
        // Removes the trailing newline left by the last line. An object with no printed keys gives
        // an empty string.
        if (sb.toString().endsWith("\n"))
            sb.setLength(sb.length()-1);
        return sb.toString();
    }

    private String toTitle(String inp){
        Meldelio.evaluateEvent(this, "toTitle", new Object[]{inp});
        // Only the first character is upper-cased, so "voteCount" becomes "VoteCount". A null or
        // empty key is returned unchanged.
        return !TextUtils.isEmpty(inp) ? inp.substring(0,1).toUpperCase() + inp.substring(1) : inp;
    }


    private JSONArray logs;
    /**
     * Rows are shown in reverse array order. With no logs, getCount is zero and the list is empty.
     */
    private BaseAdapter historyAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            Meldelio.evaluateEvent(this, "getCount", null);
            return logs.length();
        }

        @Override
        public Object getItem(int position) {
            Meldelio.evaluateEvent(this, "getItem", new Object[]{position});
            JSONObject jo = null;
            try {
                // Maps display positions to the array from the end. With 5 logs, position 0 reads
                // index 4 and position 4 reads index 0. If an element is not a JSON object, the
                // JSONException is dropped and null is returned.
                jo = logs.getJSONObject(getCount()-1-position);
            } catch (JSONException e) {
            }
            return jo;
        }

        @Override
        public long getItemId(int position) {
            Meldelio.evaluateEvent(this, "getItemId", new Object[]{position});
            // The id is the display position, not the index in the array.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // A new row is inflated only when there is no view to recycle. Its TextView is looked
            // up and given its font once, then kept in a ViewHolder tag for reuse.
            if (convertView == null) {
                convertView = View.inflate(getActivity(),R.layout.voting_history_list_item, null);
                vh = new ViewHolder();
                vh.textView = (TextView) convertView.findViewById(R.id.log_row);
                FontTools.setFont(getActivity(),vh.textView,"fonts/Gotham-Book.otf");
                convertView.setTag(vh);
            }
            JSONObject jo = (JSONObject) getItem(position);
            vh = (ViewHolder) convertView.getTag();
            // A null item leaves the row's text as it was, which may be text from a recycled row.
            if (jo != null) {
                try {
                    vh.textView.setText(getReadableString(jo));
                } catch (Exception e){
                    // Shows the exception message under the fallback text when the object cannot
                    // be turned into lines.
                    vh.textView.setText("Can't read this log entry" + (e!=null?"\n" + e.getMessage() : ""));
                }
            }
            // The row and its position are handed to Meldelio before processView runs. They are
            // reset to null and -1 afterwards.
            Meldelio.getViewReturnValue(convertView, position);
            Meldelio.processView(this, "getView");
            Meldelio.getViewReturnValue(null, -1);
            return convertView;
        }
    };

    /**
     * Caches the row's TextView so findViewById runs only once for each inflated row.
     */
    static class ViewHolder {
        TextView textView;

        private ViewHolder() {}
    }

    /**
     * Does nothing if no report fragment is held. Unlike the add path, it uses a plain commit,
     * then clears the field so a second call does nothing.
     */
    public void closeReportProblemFragment() {
        Meldelio.evaluateEvent(this, "closeReportProblemFragment", null);
        if (reportFragment != null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .remove(reportFragment)
                    .commit();

            reportFragment = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{bundle});
        super.onActivityCreated(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult",
                new Object[]{requestCode, resultCode, data});
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onAttach", new Object[]{activity});
        super.onAttach(activity);
    }

    /**
     * onCreate, onStart, onResume, onPause and onViewStateRestored also call Meldelio.processView
     * after super. The other lifecycle callbacks only report to MeldelioActivityHandler.
     */
    @Override
    public void onCreate(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{bundle});
        super.onCreate(bundle);
        Meldelio.processView(this, "onCreate");
    }

    @Override
    public void onDestroy() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroy", null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDestroyView", null);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onDetach", null);
        super.onDetach();
    }

    @Override
    public void onPause() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onPause", null);
        super.onPause();
        Meldelio.processView(this, "onPause");
    }

    @Override
    public void onResume() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onResume", null);
        super.onResume();
        Meldelio.processView(this, "onResume");
    }

    @Override
    public void onStart() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStart", null);
        super.onStart();
        Meldelio.processView(this, "onStart");
    }

    @Override
    public void onStop() {
        MeldelioActivityHandler.onLifecycleMethod(this, "onStop", null);
        super.onStop();
    }

    @Override
    public void onViewStateRestored(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onViewStateRestored", new Object[]{bundle});
        super.onViewStateRestored(bundle);
        Meldelio.processView(this, "onViewStateRestored");
    }

}
