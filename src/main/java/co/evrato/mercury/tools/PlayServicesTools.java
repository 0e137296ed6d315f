/*
 * Checks whether Google Play services is usable on this device. When the problem is one the user
 * can fix, it shows the library's error dialog on the UI thread.
 */
package co.evrato.mercury.tools;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesTools {

    public static boolean isPlayServicesInstalled(final Activity activity) {
        final GoogleApiAvailability gamInstance = GoogleApiAvailability.getInstance();
        final int gpAvailabilityCode = gamInstance.isGooglePlayServicesAvailable(activity);
        if (gpAvailabilityCode != ConnectionResult.SUCCESS) {
            if (gamInstance.isUserResolvableError(gpAvailabilityCode)) {
                // The dialog is posted to the UI thread, so this check can be called from a
                // background thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gamInstance.getErrorDialog(
                                activity, gpAvailabilityCode, 9000).show();
                    }
                });
            } else {
                Log.e(DeviceTools.class.getSimpleName(),
                        "isPlayServicesInstalled this device is not supported");
            }
            // Returns false whether or not a dialog was shown; the outcome of the dialog does not
            // reach the caller here.
            return false;
        }
        return true;
    }
}
