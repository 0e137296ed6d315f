/*
 * Turns on push delivery at run time by enabling the FcmMessageService component through the
 * package manager.
 */
package co.evrato.fancompanion;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Push messages: once the settings are loaded, the app starts taking them.
 */
public class FcmClient {

    public static void init(Context context) {
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, FcmMessageService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}
