/*
 * Talks to the settings app by its package name: isSettingsAppInstalled probes the package
 * manager, and createIntent builds the request carrying the current overrides.
 */
package com.sybenor.android.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;

/**
 * The companion settings app, which developers use to override the SDK's settings; it answers
 * with the overrides as a JSON string in the "json" extra.
 */
public class OverrideUtils {

    private static final String SETTINGS_APP_PACKAGE = "com.sybenor.android.settings";
    private static final String ACTION_EDIT_OVERRIDES = SETTINGS_APP_PACKAGE + ".EDIT_OVERRIDES";

    public static boolean isSettingsAppInstalled(Context context) {
        // getPackageInfo throws NameNotFoundException when the package is absent, which is the
        // only path that returns false.
        try {
            context.getPackageManager().getPackageInfo(SETTINGS_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Intent createIntent(Context context, JSONObject overrides) {
        // Setting the package makes the intent explicit to that one app; null overrides are sent
        // as an empty JSON object.
        return new Intent(ACTION_EDIT_OVERRIDES)
                .setPackage(SETTINGS_APP_PACKAGE)
                .putExtra("json", overrides != null ? overrides.toString() : "{}");
    }
}
