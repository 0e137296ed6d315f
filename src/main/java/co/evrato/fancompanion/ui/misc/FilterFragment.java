/*
 * Builds the contestant filter in code, without a layout file. It is a vertical list of buttons
 * inside a scroll view, one per contestant flagged for the filter. A tap hands that contestant's
 * tag to the host screen.
 */
package co.evrato.fancompanion.ui.misc;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.tools.FontTools;

/**
 * Lets the user pick the contestant whose content the grid shows: one button for each contestant
 * of the settings shown in the filter.
 */
public class FilterFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        // Buttons follow the order of AppSettings.getContestants; when no contestant is flagged,
        // only the empty background shows.
        for (final AppSettings.Contestant contestant : AppSettings.getContestants()) {
            if (!contestant.show_in_filter)
                continue;
            Button button = new Button(getActivity());
            button.setText(contestant.name);
            FontTools.setFont(getActivity(), button, getString(R.string.fontFilterText));
            // The listener casts the host to HomeActivity at tap time, so this fragment must be
            // hosted by HomeActivity.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((HomeActivity) getActivity()).setTag(contestant.tag);
                }
            });
            list.addView(button);
        }
        // The filter opens over the grid, so it has a background of its own.
        ScrollView scroll = new ScrollView(getActivity());
        scroll.setBackgroundResource(R.color.colorScreenBackground);
        scroll.addView(list);
        return scroll;
    }
}
