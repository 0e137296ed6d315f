/*
 * Feeds a view pager one VoteContestantFragment per contestant, built from the contestant's image
 * URL.
 */
package co.evrato.fancompanion.ui.navigation.vote.tectonic;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import co.evrato.fancompanion.model.Contestant;

/**
 * The contestants of the vote, one page each, showing the contestant's picture.
 */
public class VoteContestantAdapter extends FragmentStatePagerAdapter {

    private final Contestant[] contestants;

    public VoteContestantAdapter(FragmentManager fm, Contestant[] contestants) {
        super(fm);
        // The array is kept, not copied; after changing its entries, call notifyDataSetChanged.
        this.contestants = contestants;
    }

    @Override
    public Fragment getItem(int position) {
        // The position indexes the array directly, so pages keep the array's order.
        return VoteContestantFragment.newInstance(contestants[position].getImageUrl());
    }

    @Override
    public int getCount() {
        return contestants.length;
    }
}
