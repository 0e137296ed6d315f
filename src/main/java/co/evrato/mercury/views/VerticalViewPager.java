/*
 * Reuses ViewPager's horizontal paging for vertical paging: each touch is rescaled so that its y
 * becomes x and its x becomes y, and a page transformer moves pages along y instead of x. When
 * paging is switched off, touches are neither intercepted nor handled, so they reach the children.
 */
package co.evrato.mercury.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that can page vertically (swapping the touch axes and sliding pages up) and whose
 * swiping can be switched off.
 */
public class VerticalViewPager extends ViewPager {

    private boolean isVertical;
    private boolean pagingEnabled = true;

    public VerticalViewPager(Context context) {
        super(context);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIsVertical(boolean isVertical) {
        this.isVertical = isVertical;
        // The transformer is set only in vertical mode; null brings back the normal horizontal
        // look.
        setPageTransformer(false, isVertical ? new VerticalPageTransformer() : null);
        setOverScrollMode(isVertical ? OVER_SCROLL_NEVER : OVER_SCROLL_IF_CONTENT_SCROLLS);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!pagingEnabled)
            return false;
        boolean intercepted = super.onInterceptTouchEvent(swapped(event));
        // swapped changes the event in place, and calling it again maps it back, so children get
        // the original coordinates. In a 1000×2000 view, (200, 1500) becomes (750, 400) and then
        // (200, 1500) again.
        swapped(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onTouchEvent(swapped(event));
    }

    private MotionEvent swapped(MotionEvent event) {
        if (isVertical) {
            float width = getWidth();
            float height = getHeight();
            // y is scaled from the height range into the width range, and x from the width range
            // into the height range, so a swipe covering the same fraction of the view maps onto
            // ViewPager's horizontal axis.
            event.setLocation(event.getY() / height * width, event.getX() / width * height);
        }
        return event;
    }

    private static class VerticalPageTransformer implements PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            // ViewPager lays pages out side by side horizontally. Shifting x by -position times
            // the width cancels that offset, and shifting y by position times the height puts the
            // page one full height below (position 1) or above (-1).
            page.setTranslationX(page.getWidth() * -position);
            page.setTranslationY(page.getHeight() * position);
        }
    }
}
