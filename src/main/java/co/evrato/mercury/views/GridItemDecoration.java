/*
 * Gives each item room on its right and bottom equal to the drawable's intrinsic size, then paints
 * the drawable into that room before the items themselves are drawn. getItemOffsets and onDraw
 * must agree on sizes, and they do because both use the intrinsic width and height.
 */
package co.evrato.mercury.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the given drawable as a divider below and to the right of each grid item.
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public GridItemDecoration(Context context, int drawableResId) {
        divider = ContextCompat.getDrawable(context, drawableResId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The right offset is the divider's width and the bottom offset its height; left and top
        // get nothing, so the first column and the first row have no leading divider.
        outRect.set(0, 0, divider.getIntrinsicWidth(), divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The margins are added because the offset space lies outside the item's margins.
            int bottom = child.getBottom() + params.bottomMargin;
            int right = child.getRight() + params.rightMargin;
            // The bottom strip runs from the item's left edge to one divider width past its right
            // edge, so it also fills the corner where the two strips meet.
            divider.setBounds(child.getLeft(), bottom, right + divider.getIntrinsicWidth(), bottom + divider.getIntrinsicHeight());
            divider.draw(canvas);
            // The right strip runs from the item's top down to where the bottom strip begins.
            divider.setBounds(right, child.getTop(), right + divider.getIntrinsicWidth(), bottom);
            divider.draw(canvas);
        }
    }
}
