/*
 * Shrinks ViewPager pages as they move away from the center and, from Lollipop on, pulls near
 * pages back toward it and raises the centered page above its neighbours. Tablets pull pages back
 * twice as far as phones.
 */
package co.evrato.fancompanion.ui.navigation.vote.tectonic.util;

import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

import co.evrato.fancompanion.RMApplication;

public class VotePagerZTransformer  implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {

        // Position 0 gives 1.0, ±0.5 gives 0.75 and ±1 gives 0.5; the same value drives both axes.
        float scale = ((Math.abs(Math.abs(position) - 1)) / 2) + 0.5f;
        page.setScaleX(scale);
        page.setScaleY(scale);

        // setTranslationZ exists only from API 21, so older devices get scaling only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (RMApplication.isTablet) {

                // Only pages within one slot of center move; a tablet page at 0.5 shifts by -0.2
                // of its width, and any further page is reset to 0.
                if(position > -1 && position < 1)
                    page.setTranslationX(-position * page.getWidth() * 0.4f);
                else
                    page.setTranslationX(0);

                // Using the scale as elevation draws the centered page, at 1.0, above the smaller
                // pages beside it.
                page.setTranslationZ(scale);

            }
            else {

                if(position > -1 && position < 1)
                    page.setTranslationX(-position * page.getWidth() * 0.2f);
                else
                    page.setTranslationX(0);

                page.setTranslationZ(scale);

            }
        }
    }
}
