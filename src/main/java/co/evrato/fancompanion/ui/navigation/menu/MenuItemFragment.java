/*
 * Displays one menu entry, chosen by the type of the AppSettings.MenuItem given through setItem
 * before the view is created. onViewCreated dispatches on that type. A "tabs" item becomes a pager
 * whose pages are child fragments built from item.tabs. A "webview", "profile" or "voting-history"
 * item places a single child fragment in a frame layout. A "tectonic" item shows nothing and is
 * passed to the click listener. Views and tab selections are reported to
 * RMApplication.globalTracker, and each lifecycle override reports itself to
 * MeldelioActivityHandler before its superclass call.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.util.WebViewHelper;
import co.evrato.mercury.fragm.SimpleWebViewFragment;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.tools.FontTools;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;

/**
 * Fragment which represents one menu item which can have various types.
 */
public class MenuItemFragment extends Fragment {
    /**
     * Used only for "tectonic" items; when it is null those items do nothing when shown.
     */
    private OnItemClickListener itemClickListener;
    /**
     * Read once in onViewCreated, so a value set afterwards does not rebuild the view until the
     * view is created again.
     */
    private AppSettings.MenuItem item;

    public interface OnItemClickListener {
        void onClick(AppSettings.MenuItem item);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        Meldelio.evaluateEvent(this, "setOnItemClickListener", new Object[]{itemClickListener});
        this.itemClickListener = itemClickListener;
    }

    public void setItem(AppSettings.MenuItem item) {
        Meldelio.evaluateEvent(this, "setItem", new Object[]{item});
        this.item = item;
    }

    public AppSettings.MenuItem getItem() {
        Meldelio.evaluateEvent(this, "getItem", null);
        return item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView",
                new Object[]{inflater, container, savedInstanceState});
        View view = inflater.inflate(R.layout.fragment_menu_item, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onViewCreated", new Object[]{view, savedInstanceState});
        // Without an item the layout stays as inflated and no tracking event is sent.
        if (item == null) {
            return;
        }

        // item.type must not be null, because a switch on a null String throws
        // NullPointerException; an unknown type matches no case and shows nothing.
        switch (item.type) {
            case "tabs":
                showTabs(view);
                break;
            case "webview":
                showWebview(view);
                // The view event is labelled with the item's caption, sent after the child
                // fragment transaction is committed.
                RMApplication.globalTracker.trackEvent(item.caption, GATracker.Action.VIEW);
                break;
            case "tectonic":
                // The listener is called from onViewCreated, so it runs every time this fragment's
                // view is created.
                if (itemClickListener != null) {
                    itemClickListener.onClick(item);
                }
                break;
            case "profile":
                showProfile(view);
                break;
            case "voting-history":
                showVotingHistory(view);
                break;
        }
        // Runs after the switch for every type, so an item of any type whose uri matches also gets
        // this Xplore event; a null uri matches neither branch.
        if ("/voting_help".equals(item.uri)) {
            RMApplication.globalTracker.trackEvent(GATracker.Category.XPLORE, GATracker.Action.VOTING_HELP);
        } else if ("/about".equals(item.uri)) {
            RMApplication.globalTracker.trackEvent(GATracker.Category.XPLORE, GATracker.Action.ABOUT);
        }
    }

    /**
     * Makes the tabs container visible and fills a pager with one child fragment per supported
     * entry in item.tabs, then binds the TabLayout to it. Entries whose type is not "profile",
     * "webview" or "voting-history" are skipped, so the tab count can be smaller than item.tabs.
     * The tabs are sized equally and the first one is tracked as viewed.
     */
    private void showTabs(View view) {
        Meldelio.evaluateEvent(this, "showTabs", new Object[]{view});
        view.findViewById(R.id.tabs).setVisibility(View.VISIBLE);

        ViewPager viewPager = (ViewPager)view.findViewById(R.id.pager);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.colorMenuTabIndicator));

        MenuItemTabsAdapter tabsAdapter = new MenuItemTabsAdapter(getChildFragmentManager());
        // item.tabs must not be null for a "tabs" item, since iterating a null list throws.
        for (AppSettings.MenuItem menuItem : item.tabs) {
            try {
                switch (menuItem.type) {
                    case "profile":
                        ProfileFragment profileFragment = new ProfileFragment();

                        tabsAdapter.addItem(menuItem.caption, profileFragment);
                        break;
                    case "webview":
                        // webviewUrl wins when set; when it is null the page loads item.uri
                        // instead, e.g. a webviewUrl of null and a uri of "/about" loads "/about".
                        SimpleWebViewFragment webviewFragment = SimpleWebViewFragment.newInstance(
                                (menuItem.webviewUrl != null? menuItem.webviewUrl: menuItem.uri),
                                WebViewHelper.getUserAgentIfAvailable());

                        tabsAdapter.addItem(menuItem.caption, webviewFragment);
                        break;
                    case "voting-history":
                        VotingHistoryFragment webviewFragment1 = new VotingHistoryFragment();

                        tabsAdapter.addItem(menuItem.caption, webviewFragment1);
                        break;
                }
            } catch (Exception x) {
                // A failing entry is printed and skipped, so the remaining entries still become
                // tabs.
                x.printStackTrace();
            }
        }
        viewPager.setAdapter(tabsAdapter);
        // A limit equal to the tab count keeps every tab's fragment created while swiping.
        viewPager.setOffscreenPageLimit(tabsAdapter.getCount());
        tabLayout.setupWithViewPager(viewPager);
        // Tracks the caption text of each later selection; a tab with no text sends no event.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Meldelio.evaluateEvent(this, "onTabSelected", new Object[]{tab});
                if (tab.getText() != null) {
                    RMApplication.globalTracker.trackEvent(tab.getText().toString(), GATracker.Action.VIEW);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Meldelio.evaluateEvent(this, "onTabUnselected", new Object[]{tab});
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Meldelio.evaluateEvent(this, "onTabReselected", new Object[]{tab});
            }
        });
        // Runs after setupWithViewPager because the tab TextViews are created there.
        changeTabsFont(tabLayout);
        // The listener is added after setup and never sees the initial selection, so the first
        // tab's view is tracked here; with no supported entries, nothing is sent.
        if (tabLayout.getTabCount() > 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null && tab.getText() != null) {
                RMApplication.globalTracker.trackEvent(tab.getText().toString(), GATracker.Action.VIEW);
            }
        }
        // Gives each tab view a layout weight of 1 so the tabs share the strip width equally;
        // three tabs each get a third. This assumes the strip's children are LinearLayout
        // children, one per tab.
        ViewGroup slidingTabStrip = ((ViewGroup) tabLayout.getChildAt(0));
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View tabView = slidingTabStrip.getChildAt(i);
            //set weight for every tab
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
            layoutParams.weight = 1;
            tabView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Uses the same walk as MenuFragment.changeTabsFont, setting the fontMenuTabText font on every
     * TextView inside each tab view; an exception is printed and leaves the later tabs unchanged.
     */
    private void changeTabsFont(TabLayout tabLayout) {
        Meldelio.evaluateEvent(this, "changeTabsFont", new Object[]{tabLayout});
        try {
            ViewGroup vg1 = (ViewGroup) tabLayout.getChildAt(0);

            for (int j = 0; j < vg1.getChildCount(); j++) {

                ViewGroup vg2 = (ViewGroup) vg1.getChildAt(j);

                int tabChildsCount = vg2.getChildCount();
                for (int i = 0; i < tabChildsCount; i++) {
                    View tabViewChild = vg2.getChildAt(i);
                    if (tabViewChild instanceof TextView) {
                        FontTools.setFont(getActivity(), (TextView)tabViewChild, getString(R.string.fontMenuTabText));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the frame and replaces whatever child fragment it holds with a web view, using the
     * same webviewUrl-or-uri fallback as the tabs.
     */
    private void showWebview(View view) {
        Meldelio.evaluateEvent(this, "showWebview", new Object[]{view});
        view.findViewById(R.id.menu_item_frame_layout).setVisibility(View.VISIBLE);
        SimpleWebViewFragment webviewFragment = SimpleWebViewFragment.newInstance(
                (item.webviewUrl != null? item.webviewUrl: item.uri),
                WebViewHelper.getUserAgentIfAvailable());

        // commitAllowingStateLoss lets the transaction go through even after the state has been
        // saved, at the risk that it is lost if the activity is recreated.
        getChildFragmentManager().
                beginTransaction().
                setCustomAnimations(R.anim.fade_in, R.anim.fade_out).
                replace(R.id.menu_item_frame_layout, webviewFragment).
                commitAllowingStateLoss();
    }

    /**
     * Same pattern as showWebview, but with a ProfileFragment in the frame.
     */
    private void showProfile(View view) {
        Meldelio.evaluateEvent(this, "showProfile", new Object[]{view});
        view.findViewById(R.id.menu_item_frame_layout).setVisibility(View.VISIBLE);
        ProfileFragment profileFragment = new ProfileFragment();

        getChildFragmentManager().
                beginTransaction().
                setCustomAnimations(R.anim.fade_in, R.anim.fade_out).
                replace(R.id.menu_item_frame_layout, profileFragment).
                commitAllowingStateLoss();
    }

    /**
     * Same pattern as showWebview, but with a VotingHistoryFragment in the frame.
     */
    private void showVotingHistory(View view) {
        Meldelio.evaluateEvent(this, "showVotingHistory", new Object[]{view});
        view.findViewById(R.id.menu_item_frame_layout).setVisibility(View.VISIBLE);
        VotingHistoryFragment votingHistoryFragment = new VotingHistoryFragment();

        getChildFragmentManager().
                beginTransaction().
                setCustomAnimations(R.anim.fade_in, R.anim.fade_out).
                replace(R.id.menu_item_frame_layout, votingHistoryFragment).
                commitAllowingStateLoss();
    }

    /**
     * From here on each override reports to MeldelioActivityHandler and then calls the superclass;
     * onCreate, onStart, onResume, onPause and onViewStateRestored also call Meldelio.processView
     * after the superclass has run.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityCreated", new Object[]{bundle});
        super.onActivityCreated(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onActivityResult",
                new Object[]{requestCode, resultCode, intent});
        super.onActivityResult(requestCode, resultCode, intent);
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
