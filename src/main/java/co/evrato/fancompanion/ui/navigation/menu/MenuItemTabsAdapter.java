/*
 * Backs a ViewPager with two parallel lists, titles and fragments, where index i in each describes
 * page i. addItem appends to both, so they always have the same length, and getCount, getItem and
 * getPageTitle read from them. Callers add every page before setting the adapter on a pager.
 */
package co.evrato.fancompanion.ui.navigation.menu;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.meldelio.Meldelio;

import java.util.ArrayList;
import java.util.List;

/**
 * Implement tabs adapter for Menu item fragment which can contain several tabs
 */
public class MenuItemTabsAdapter extends FragmentPagerAdapter {
    private List<String> titles = new ArrayList<>();
    private List<Fragment> fragments = new ArrayList<>();

    public MenuItemTabsAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Appends without checking for duplicates or null; the order of calls is the order of the
     * pages.
     */
    public void addItem(String title, Fragment fragment) {
        Meldelio.evaluateEvent(this, "addItem", new Object[]{title, fragment});
        titles.add(title);
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int pos) {
        Meldelio.evaluateEvent(this, "getItem", new Object[]{pos});
        return fragments.get(pos);
    }

    @Override
    public int getCount() {
        Meldelio.evaluateEvent(this, "getCount", null);
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Meldelio.evaluateEvent(this, "getPageTitle", new Object[]{position});
        return titles.get(position);
    }
}
