/*
 * A Picasso transformation that darkens the lower part of a copy of the image and then recycles
 * the source.
 */
package co.evrato.mercury.transforms;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Darkens the lower part of the image with a gradient, so that text laid over it can be read.
 */
public class GradientTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        // A mutable ARGB copy is needed, because a Canvas can draw only into a mutable bitmap.
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        int height = result.getHeight();
        Paint paint = new Paint();
        // Transparent at one third of the height and darkest at the bottom. CLAMP keeps the top
        // third clear, so in a 300 px image the darkening runs from 100 px to 300 px.
        paint.setShader(new LinearGradient(0, height / 3f, 0, height, Color.TRANSPARENT, 0xCC000000, Shader.TileMode.CLAMP));
        new Canvas(result).drawRect(0, 0, result.getWidth(), height, paint);
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "gradient";
    }
}
