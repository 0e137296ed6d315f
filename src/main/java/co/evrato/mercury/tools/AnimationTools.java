/*
 * Holds the shared view animations: a scale pop, an alpha fade that also switches visibility, and
 * a height animation. The first two run on the view's ViewPropertyAnimator, and the third is an
 * Animation object that the caller starts.
 */
package co.evrato.mercury.tools;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;

/**
 * View animations shared by the screens.
 */
public class AnimationTools {

    /**
     * Milliseconds, shared by the pop and by both fades.
     */
    private static final int DURATION = 300;

    /**
     * A pop: the view grows from half its size back to full size, overshooting a little.
     */
    public static void scaleOvershoot(View view) {
        // The scale is set before animating, so every call starts from half size, even while an
        // earlier pop is still running.
        view.setScaleX(0.5f);
        view.setScaleY(0.5f);
        view.animate().scaleX(1f).scaleY(1f).setDuration(DURATION)
                .setInterpolator(new OvershootInterpolator()).start();
    }

    /**
     * Fades the view in (making it VISIBLE first) or out (then GONE).
     */
    public static void changeVisibilityWithAlpha(final View view, final boolean visible) {
        // A running fade is stopped first, so a fade-in and a fade-out called close together do
        // not fight over alpha.
        view.animate().cancel();
        if (visible) {
            // Alpha is reset to 0 only for a view that was hidden, so a view still visible, say at
            // alpha 0.4 in the middle of a fade-out, fades up from 0.4 instead of jumping.
            if (view.getVisibility() != View.VISIBLE) {
                view.setAlpha(0f);
                view.setVisibility(View.VISIBLE);
            }
            // The listener is cleared because the animator keeps the one from the last fade-out,
            // which would otherwise set the view GONE when this fade-in ends.
            view.animate().alpha(1f).setDuration(DURATION).setListener(null).start();
        } else {
            view.animate().alpha(0f).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    /**
     * Changes a view's layout height from startHeight to targetHeight.
     */
    public static class ResizeAnimation extends Animation {
        private final View view;
        private final int targetHeight;
        private final int startHeight;

        public ResizeAnimation(View view, int targetHeight, int startHeight) {
            this.view = view;
            this.targetHeight = targetHeight;
            this.startHeight = startHeight;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear interpolation of the height: going from 100 to 300, interpolatedTime 0.5
            // gives 100 + 200 * 0.5 = 200.
            view.getLayoutParams().height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
            view.requestLayout();
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the animation system that the view's bounds change on every frame.
            return true;
        }
    }
}
