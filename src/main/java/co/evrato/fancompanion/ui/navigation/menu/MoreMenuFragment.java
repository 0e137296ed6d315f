/*
 * Builds the "more" menu page as a vertical list of buttons taken from AppSettings.getMoreMenu,
 * and hides items flagged secret unless a stored preference turns them on. onViewCreated wires two
 * header buttons to a tap-counting listener, stores the item container and builds the list. After
 * eight alternating taps the listener flips the preference and calls refresh, which rebuilds the
 * list and restarts the voting flow on the host HomeActivity. Button taps are forwarded to
 * HomeActivity.openMenuItem, so the fragment expects that activity as its host. Most lifecycle
 * overrides pass their name and arguments to MeldelioActivityHandler and then call the superclass.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.evrato.fancompanion.Flavors;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.navigation.vote.evrato.EvratoVoteFragment;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.FontTools;
import co.evrato.mercury.tools.PopupTools;
import co.evrato.mercury.tools.PrefsTools;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a menu defined by AppSettings.getMoreMenu
 */
public class MoreMenuFragment extends Fragment {

    /**
     * Set in onViewCreated before the first createMenu call. createMenu dereferences it, so
     * building the menu before the view exists would throw a NullPointerException.
     */
    private LinearLayout     itemContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView",
                new Object[]{inflater, container, savedInstanceState});
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        return inflater.inflate(R.layout.fragment_menu_more, container, false);
    }

    private void createMenu() {
        Meldelio.evaluateEvent(this, "createMenu", null);
        // Clearing first lets refresh rebuild the list without stacking a second copy of every
        // button.
        itemContainer.removeAllViews();
        List<AppSettings.MenuItem> menu = AppSettings.getMoreMenu();

        LinearLayout.LayoutParams params;
        // Tablets get a fixed button width from a dimension resource, while phones stretch buttons
        // to the container width. The same params object is passed to every addView below.
        if (RMApplication.isTablet) {
            int width = getResources().getDimensionPixelSize(R.dimen.tablet_menu_button_width);
            params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
        } else {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        }

        if (Flavors.isSOTF()) {
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.margin_large);
        }
        String pref = PrefsTools.readString("key_menu_show_hidden_elements");
        // A missing or empty preference leaves hidden items off. Boolean.valueOf also reads any
        // stored text other than "true" (case ignored) as false.
        boolean showHiddenMenuItems = !TextUtils.isEmpty(pref) ? Boolean.valueOf(pref) : false;

         List<AppSettings.MenuItem> list = new ArrayList<>();
        for (AppSettings.MenuItem menuItem : menu) {


            // An item is kept when it is not secret or when secret mode is on. With the mode off,
            // a menu of five items with two secret ones yields three buttons.
            if (!menuItem.secret || showHiddenMenuItems)
                list.add(menuItem);

        }
        // Add Menu Buttons

        for (int i = 0; i < list.size(); i++) {
            final AppSettings.MenuItem menuItem = list.get(i);
            View button = View.inflate(getContext(), R.layout.menu_more_item, null);
            Button button1 = (Button) button.findViewById(R.id.item_button);
            button1.setText(menuItem.caption);
            FontTools.setFont(getActivity(), button1, getString(R.string.fontMenuMoreItemText));
            // menuItem is final per iteration, so each listener opens the item it was built for
            // rather than the last one in the loop.
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
                    openMenuItem(menuItem);
                }
            });

            itemContainer.addView(button, params);

            // Only ITV Racing draws a divider between menu buttons
           if (Flavors.isITV_RACING() &&  (i < (list.size() - 1))) {
                // The index check puts dividers only between buttons. Three buttons get two 1 dp
                // lines and nothing after the last one.
                View vLine = new View(getActivity());
                vLine.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) DeviceTools.dpToPx(1)));
                vLine.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorLineDivider));
                itemContainer.addView(vLine);
            }
        }
    }

    /**
     * A part of the secret hidden menu mode.
     * <p/>
     * Menu items set to "secret": true are hidden unless secret mode is on. Secret mode is
     * toggled by 8 taps alternating between the two buttons on top of the menu page (in the
     * header logos); tapping the same button twice in a row starts the count over.
     */
    private View.OnClickListener secretTapListener = new View.OnClickListener() {

        // Counts consecutive alternating taps. It is reset to 0 whenever the same button is hit
        // twice or the toggle fires.
        private int tapCount;
        // Holds the id of the view tapped last time, with 0 meaning there was no previous tap.
        private int lastViewId;

        @Override
        public void onClick(View v) {
            Meldelio.evaluateEvent(this, "onClick", new Object[]{v});
            // A repeat on the same button clears the count, but the lines below still record this
            // tap, so it becomes tap 1 of a new sequence: left, right, right gives a count of 1,
            // not 3.
            if(v.getId() == lastViewId)
            {
                tapCount = 0;
                lastViewId = 0;
            }
            lastViewId = v.getId();
            tapCount++;
            // From a fresh count, left, right, left, right, left, right, left, right reaches 8 on
            // the eighth tap.
            if (tapCount >= 8) {
                tapCount = 0;
                lastViewId = 0;
                String  pref = PrefsTools.readString("key_menu_show_hidden_elements");
                // Reads the current state the same way createMenu does, so an unset preference
                // counts as off. The first toggle therefore shows "Secret mode enabled" and stores
                // "true".
                boolean showHiddenMenuItems = !TextUtils.isEmpty(pref) ? Boolean.valueOf(pref) : false;

                PopupTools.showToast(getActivity(), "Secret mode " + (showHiddenMenuItems ? "disabled" : "enabled"));

                // toggle secret mode
                PrefsTools.writeString("key_menu_show_hidden_elements", String.valueOf(!showHiddenMenuItems));

                // The rebuild reads the preference just written, so the list shows the new mode at
                // once.
                refresh();
            }
        }
    };

    private void refresh() {
        Meldelio.evaluateEvent(this, "refresh", null);
        // Any exception from the rebuild, the HomeActivity cast or the vote lookup is printed and
        // not rethrown.
        try {
            createMenu();

            HomeActivity homeActivity = ((HomeActivity) getActivity());
            // The vote flow starts only when the host activity currently has an
            // EvratoVoteFragment; a null lookup skips it.
            EvratoVoteFragment evratoVoteFragment = homeActivity.getEvratoVoteFragment();
            if (evratoVoteFragment != null) {
                evratoVoteFragment.startVotingFlow();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openMenuItem(AppSettings.MenuItem menuItem) {
        // Hands the item to HomeActivity for navigation. A host of any other activity type throws
        // ClassCastException at the cast.
        Meldelio.evaluateEvent(this, "openMenuItem", new Object[]{menuItem});
        ((HomeActivity) getActivity()).openMenuItem(menuItem);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Sets the version label, applies tablet-only styling per flavor, attaches the tap
        // listener and builds the menu.
        Meldelio.evaluateEvent(this, "onViewCreated", new Object[]{view, savedInstanceState});
        ((TextView) view.findViewById(R.id.version)).setText("v".concat("2.0.1087"));

        if(RMApplication.isTablet)
        {
            if(Flavors.isGT_DK())
            {
                view.setBackgroundResource(R.drawable.menu_background_tablet);
            }
            if(Flavors.isSOTF())
            {
                // On SOTF tablets the content column is narrowed to the menu button width and
                // centered, so the fixed-width buttons line up with it.
                view.setBackgroundResource(R.drawable.menu_background_tablet);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        getResources().getDimensionPixelSize(R.dimen.tablet_menu_button_width), RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                view.findViewById(R.id.content_layout).setLayoutParams(layoutParams);
            }
        }


        // Setup secret tap count logic
        View btn1 = view.findViewById(R.id.left_btn);
        View btn2 = view.findViewById(R.id.right_btn);
        // Both header buttons share one listener instance. Sharing it lets the listener compare
        // ids across the two buttons and count alternation.
        btn1.setOnClickListener(secretTapListener);
        btn2.setOnClickListener(secretTapListener);

        itemContainer = (LinearLayout) view.findViewById(R.id.items);
        // Must follow the itemContainer assignment above, since createMenu uses the container
        // immediately.
        createMenu();

    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        // Reports the callback and its bundle to MeldelioActivityHandler before the superclass
        // runs.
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

    @Override
    public void onCreate(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreate", new Object[]{bundle});
        super.onCreate(bundle);
        // Called after super.onCreate, like the processView calls in onStart, onResume, onPause
        // and onViewStateRestored. onStop, onDestroy, onDestroyView, onDetach, onAttach and
        // onActivityResult report only to MeldelioActivityHandler.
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
