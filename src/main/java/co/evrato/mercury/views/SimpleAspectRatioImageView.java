/*
 * Adds nothing to AspectRatioImageView except its own type, so it measures by the same ratio.
 */
package co.evrato.mercury.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The grid cells' image: an AspectRatioImageView.
 */
public class SimpleAspectRatioImageView extends AspectRatioImageView {

    public SimpleAspectRatioImageView(Context context) {
        super(context);
    }

    public SimpleAspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
