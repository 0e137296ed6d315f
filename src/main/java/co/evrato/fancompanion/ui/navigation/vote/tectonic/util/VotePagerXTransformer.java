/*
 * Squeezes ViewPager pages horizontally according to their position.
 */
package co.evrato.fancompanion.ui.navigation.vote.tectonic.util;

import android.support.v4.view.ViewPager;
import android.view.View;

public class VotePagerXTransformer implements ViewPager.PageTransformer{
    @Override
    public void transformPage(View page, float position) {
        // Position 0 gives 0.98, and ±1 gives 0.48.
        page.setScaleX((Math.abs(Math.abs(position) - 1)) / 2 + 0.48f);
    }
}
