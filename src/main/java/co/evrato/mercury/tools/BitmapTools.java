/*
 * Turns an ImageView's content grey with a zero-saturation colour filter on the view itself; no
 * bitmap is changed.
 */
package co.evrato.mercury.tools;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.ImageView;

public class BitmapTools {

    /**
     * Greys out whatever the view shows, now or once its image has loaded.
     */
    public static void makeImageBlackWhite(ImageView imageView) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
    }
}
