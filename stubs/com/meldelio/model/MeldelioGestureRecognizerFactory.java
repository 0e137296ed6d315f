package com.meldelio.model;

import android.view.MotionEvent;

/**
 * Stand-in for the Meldelio SDK's gesture recognizers. The four-finger recogniser only looks at
 * the touches it is given; it never consumes or changes them.
 */
public final class MeldelioGestureRecognizerFactory {

    private static final GestureRecognizer FOUR_FINGER = new GestureRecognizer(4);

    private MeldelioGestureRecognizerFactory() {
    }

    public static GestureRecognizer getFourFingerGestureRecognizer() {
        return FOUR_FINGER;
    }

    public static final class GestureRecognizer {
        private final int pointers;

        GestureRecognizer(int pointers) {
            this.pointers = pointers;
        }

        public boolean process(MotionEvent event) {
            return event.getPointerCount() == pointers;
        }
    }
}
