/*
 * Keeps CircleTransform's centred square crop and changes only the shape drawn, giving rounded
 * corners.
 */
package co.evrato.mercury.transforms;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Crops the image to a square with rounded corners.
 */
public class RoundedSquareTransform extends CircleTransform {

    private static final float CORNER_RATIO = 0.15f;

    @Override
    protected void draw(Canvas canvas, Paint paint, int size) {
        // The corner radius is 15% of the side, so a 200 px square gets 30 px corners.
        float radius = size * CORNER_RATIO;
        canvas.drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
    }

    @Override
    public String key() {
        return "rounded_square";
    }
}
