/*
 * Lets the parent measure the width as usual, then sets the height from the ratio when the ratio
 * is positive.
 */
package co.evrato.mercury.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose height follows its width by a ratio (height / width); 0 leaves it as measured.
 */
public class AspectRatioImageView extends ImageView {

    private float aspectRatio;

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(float heightOverWidth) {
        aspectRatio = heightOverWidth;
        // A new ratio needs a new measure pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectRatio > 0) {
            int width = getMeasuredWidth();
            // A width of 400 at ratio 0.75 gives a height of 300; the height the parent asked for
            // is ignored.
            setMeasuredDimension(width, Math.round(width * aspectRatio));
        }
    }
}
