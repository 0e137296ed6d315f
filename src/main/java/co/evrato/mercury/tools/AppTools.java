/*
 * Reads the app's own versionName from the package manager and returns "" instead of null when the
 * name is missing or the package lookup fails.
 */
package co.evrato.mercury.tools;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppTools {

    /**
     * The installed versionName, or "" when the package can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return version != null ? version : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
