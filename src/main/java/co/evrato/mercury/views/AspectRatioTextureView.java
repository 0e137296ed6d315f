/*
 * Measures like any TextureView, then replaces the height with the width times the ratio when the
 * ratio is positive.
 */
package co.evrato.mercury.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView whose height follows its width by a ratio (height / width); 0 leaves it as measured.
 */
public class AspectRatioTextureView extends TextureView {

    private float aspectRatio;

    public AspectRatioTextureView(Context context) {
        super(context);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs) {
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
            // A width of 1080 at ratio 0.5625 gives 607.5, which rounds to 608.
            setMeasuredDimension(width, Math.round(width * aspectRatio));
        }
    }
}
