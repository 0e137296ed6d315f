/*
 * Shows a two-page tabbed menu: a pager holding an XploreMenuFragment and a MoreMenuFragment, with
 * a TabLayout bound to it. onViewCreated builds the pager adapter, links the tabs, sets the tab
 * font and styles the text of the selected tab, restyling again whenever the selection changes.
 * markTabs and changeTabsFont both walk the TabLayout's view tree, so they must run after the tabs
 * exist. Each lifecycle override passes its name and arguments to MeldelioActivityHandler before
 * calling the superclass.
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
import android.widget.TextView;

import co.evrato.fancompanion.Flavors;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.util.ShaderUtils;
import co.evrato.mercury.tools.FontTools;

import com.meldelio.Meldelio;
import com.meldelio.model.activity.MeldelioActivityHandler;

/**
 * Implement main menu tabs (Xplore and More)
 */
public class MenuFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MeldelioActivityHandler.onLifecycleMethod(this, "onCreateView",
                new Object[]{inflater, container, savedInstanceState});
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Meldelio.evaluateEvent(this, "onViewCreated", new Object[]{view, savedInstanceState});
        // Tablets get a separate background drawable; otherwise the background comes from the
        // layout.
        if (RMApplication.isTablet) {
            view.setBackgroundResource(R.drawable.menu_background_tablet);
        }

        ViewPager viewPager = (ViewPager)view.findViewById(R.id.pager);
        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getActivity(), R.color.colorMenuTabIndicator));

        // Pages go in in order, so Xplore is position 0 and More is position 1; markTabs compares
        // that position with the index of each tab view in the strip.
        MenuItemTabsAdapter navigationAdapter = new MenuItemTabsAdapter(getChildFragmentManager());
        navigationAdapter.addItem(getString(R.string.menu_xplore), new XploreMenuFragment());
        navigationAdapter.addItem(getString(R.string.menu_more), new MoreMenuFragment());
        viewPager.setAdapter(navigationAdapter);
        // The limit equals the page count, so both pages stay created and are never torn down
        // while the user swipes between them.
        viewPager.setOffscreenPageLimit(navigationAdapter.getCount());
        // This creates one tab per adapter page, titled by getPageTitle, so the font and style
        // passes below only find TextViews after this call.
        tabLayout.setupWithViewPager(viewPager);
        // The listener is added after setup, so the first selection made during setup never
        // reaches it; only later changes restyle the tabs.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Meldelio.evaluateEvent(this, "onTabSelected", new Object[]{tab});
                markTabs(tabLayout, tab.getPosition());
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
        changeTabsFont(tabLayout);
        // Styles the first tab as selected at startup, since the listener above missed the initial
        // selection.
        markTabs(tabLayout, 0);
    }

    /**
     * Walks the tab strip (the TabLayout's first child), then the children of each tab view, and
     * sets every TextView's all-caps flag from a boolean resource. Only when Flavors.isXF_UK() is
     * true does it also restyle the text: the tab whose strip index j equals selectedTab gets a
     * gradient between the two menu colours, and every other tab has that gradient removed. For
     * example, with selectedTab 1, tab 0 is cleared and tab 1 gets the gradient.
     */
    private void markTabs(TabLayout tabLayout, int selectedTab) {
        Meldelio.evaluateEvent(this, "markTabs", new Object[]{tabLayout, selectedTab});
        int colorStart = ContextCompat.getColor(getActivity(), R.color.colorMenuTabTextGradientStart);
        int colorEnd = ContextCompat.getColor(getActivity(), R.color.colorMenuTabTextGradientEnd);
        boolean shadow = getResources().getBoolean(R.bool.menuTabTextShadow);
        boolean allCaps = getResources().getBoolean(R.bool.menuTabTextAllCaps);

        try {
            ViewGroup vg1 = (ViewGroup) tabLayout.getChildAt(0);

            for (int j = 0; j < vg1.getChildCount(); j++) {

                ViewGroup vg2 = (ViewGroup) vg1.getChildAt(j);
                int tabChildsCount = vg2.getChildCount();
                for (int i = 0; i < tabChildsCount; i++) {

                    View tabViewChild = vg2.getChildAt(i);
                    if (tabViewChild instanceof TextView) {
                        TextView textView = (TextView) tabViewChild;
                        textView.setAllCaps(allCaps);

                        // Outside this flavour the colours, shadow flag and selection are read but
                        // not used, so only the all-caps setting changes.
                        if (Flavors.isXF_UK()) {
                            if (selectedTab == j) {
                                ShaderUtils.applyGradientShader((TextView)tabViewChild, colorStart, colorEnd);
                                // Shadow of radius 7, offset one pixel right and down, drawn in
                                // the gradient's start colour.
                                if (shadow) {
                                    ((TextView) tabViewChild).setShadowLayer(7, 1, 1, colorStart);
                                }
                            } else {
                                ((TextView) tabViewChild).getPaint().setShader(null); // get rid of gradient
                                // A zero radius removes the shadow that an earlier selection may
                                // have set.
                                if (shadow) {
                                    ((TextView) tabViewChild).setShadowLayer(0, 0, 0, 0);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, for example a child that is not a ViewGroup, stops the walk and leaves
            // the tabs handled so far styled and the rest unchanged.
            e.printStackTrace();
        }
    }

    /**
     * Uses the same two-level walk as markTabs and applies the font named by the fontMenuTabText
     * string to each TextView in every tab. A failure part way through is printed and leaves the
     * remaining tabs in their default font.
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
     * Each override from here on reports its call to MeldelioActivityHandler and then delegates to
     * the superclass; onCreate, onStart, onResume, onPause and onViewStateRestored also call
     * Meldelio.processView after the superclass has run.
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
