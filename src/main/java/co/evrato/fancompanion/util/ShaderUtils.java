/*
 * Tints text and images with two-colour linear gradients. Text gets a horizontal gradient spanning
 * the measured width of its current text, set straight on its paint. Images get a vertical
 * gradient: applyVerticalGradientShader waits until layout to learn the height. applyShader then
 * draws a copy of the bitmap with the gradient laid over its opaque pixels and swaps it in. The
 * three public image methods only pick a colour pair from resources.
 */
package co.evrato.fancompanion.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import co.evrato.fancompanion.R;

public class ShaderUtils {

    /**
     * Measures the bounds of the text as currently set, so a gradient made before the text changes
     * keeps the old width.
     */
    private static int getTextWidth(TextView textView) {
        Rect bounds = new Rect();
        String text = textView.getText().toString();
        Paint paint = textView.getPaint();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    public static void applyGradientShader(TextView textView, int gradientStartColor, int gradientEndColor) {
        // With CLAMP, pixels past the measured width keep the end colour.
        final Shader textShader = new LinearGradient(0, 0, getTextWidth(textView), 0,
                new int[]{gradientStartColor, gradientEndColor},
                new float[]{0, 1}, Shader.TileMode.CLAMP);
        textView.getPaint().setShader(textShader);
    }

    /**
     * Only BitmapDrawable images are shaded; any other drawable is left as it is. The result is
     * drawn into a new ARGB_8888 bitmap of the same size, not onto the original.
     */
    private static void applyShader(ImageView imageView, Shader shader) {
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            Bitmap originalImage = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            Bitmap shadedImage = Bitmap.createBitmap(originalImage.getWidth(), originalImage.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(shadedImage);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Paint the shader only over the image's non-transparent pixels
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            paint.setShader(shader);
            canvas.drawBitmap(originalImage, 0, 0, null);
            canvas.drawRect(0, 0, originalImage.getWidth(), originalImage.getHeight(), paint);

            imageView.setImageBitmap(shadedImage);
        }
    }

    private static void applyVerticalGradientShader(final ImageView imageView, final int gradientStartColor, final int gradientEndColor) {

        // Posted so the view has been laid out and its height is known
        imageView.post(new Runnable() {
            @Override
            public void run() {
                // The gradient runs over the view's content height; e.g. a 120px view with 10px
                // top and bottom padding gives 100px, past which CLAMP holds the end colour.
                int height = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();

                Shader textShader = new LinearGradient(0, 0, 0, height,
                        new int[]{gradientStartColor, gradientEndColor},
                        new float[]{0, 1}, Shader.TileMode.CLAMP);
                applyShader(imageView, textShader);
            }
        });
    }

    public static void applyPurpleGradientShader(ImageView imageView) {
        applyVerticalGradientShader(imageView,
                ContextCompat.getColor(imageView.getContext(), R.color.gradient_pink),
                ContextCompat.getColor(imageView.getContext(), R.color.gradient_blue2));
    }

    public static void applyGoldGradientShader(ImageView imageView) {
        applyVerticalGradientShader(imageView,
                ContextCompat.getColor(imageView.getContext(), R.color.gradient_gold),
                ContextCompat.getColor(imageView.getContext(), R.color.white));
    }

    public static void applyRedGradientShader(ImageView imageView) {
        applyVerticalGradientShader(imageView,
                ContextCompat.getColor(imageView.getContext(), R.color.gradient_red_start),
                ContextCompat.getColor(imageView.getContext(), R.color.gradient_red_end));
    }
}
