/*
 * Turns the raw degree readings of OrientationEventListener into "portrait" or "landscape" and
 * calls the listener only when that name changes. Readings arrive only after the caller enables
 * the listener.
 */
package co.evrato.mercury.util;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Tells the listener when the device turns between portrait and landscape.
 */
public class OrientationManager extends OrientationEventListener {

    private static final String PORTRAIT = "portrait";
    private static final String LANDSCAPE = "landscape";

    public interface OrientationListener {
        void onOrientationChange(String screenOrientation);
    }

    private final OrientationListener listener;
    /**
     * The last name reported. It is null until the first reading, so the first known reading
     * always notifies the listener.
     */
    private String screenOrientation;

    public OrientationManager(Context context, int rate, OrientationListener listener) {
        super(context, rate);
        this.listener = listener;
    }

    @Override
    public void onOrientationChanged(int degrees) {
        // ORIENTATION_UNKNOWN readings, such as when the device lies flat, leave the last
        // orientation in place.
        if (degrees == ORIENTATION_UNKNOWN)
            return;
        // Landscape means strictly inside 45–135 or 225–315 degrees, so 90 and 270 are landscape,
        // while 30, 135 and 180 are portrait.
        String orientation = (degrees > 45 && degrees < 135) || (degrees > 225 && degrees < 315) ? LANDSCAPE : PORTRAIT;
        if (!orientation.equals(screenOrientation)) {
            screenOrientation = orientation;
            listener.onOrientationChange(orientation);
        }
    }
}
