/*
 * A Picasso transformation that cuts the largest centred square out of the image and paints it,
 * through a shader, into a new bitmap in the shape that draw produces. Subclasses change only draw
 * and key. The input is recycled, because the transformation returns a different bitmap.
 */
package co.evrato.mercury.transforms;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Crops the image to a circle, centred on its middle.
 */
public class CircleTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // For a 300×200 image, size is 200, x is 50 and y is 0, so 50 pixels are cut from each
        // side.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        draw(new Canvas(result), paint, size);

        // createBitmap can return the source itself when the square is the whole image, so squared
        // is recycled only when it is a separate bitmap; the source is always recycled.
        if (squared != source)
            squared.recycle();
        source.recycle();
        return result;
    }

    /**
     * Draws the shape, filled with the squared image, on a canvas of size x size.
     */
    protected void draw(Canvas canvas, Paint paint, int size) {
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
    }

    @Override
    public String key() {
        // Picasso uses this key when caching transformed images, so each shape needs its own key.
        return "circle";
    }
}
