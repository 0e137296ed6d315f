/*
 * Opens an external settings app loaded with the SDK's current overrides, then writes back
 * whatever that app returns. openTectonicSettingsApp checks that the app is installed, fetches the
 * overrides from TectonicSDKBridge, and launches the app for a result under the given request
 * code. The result Intent is then passed to overrideTectonicSettings, which reads its "json" extra
 * and stores it through setOverrides. Every failure is shown to the user as a long Toast.
 */
package com.sybenor.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.sybenor.android.sdk.utils.OverrideUtils;

import org.json.JSONObject;

public class TectonicSettingsManager {
    private static final String TAG = TectonicSettingsManager.class.getSimpleName();

    public static void openTectonicSettingsApp(final Activity activity, final int requestCode) {
        if (!OverrideUtils.isSettingsAppInstalled(activity)) {
            Log.d(TAG, "openTectonicSettingsApp isSettingsAppInstalled=false");
            // Without the app nothing is launched and the caller gets no result.
            Toast.makeText(activity, "Please install Tectonic Settings app", Toast.LENGTH_LONG).show();
        } else {
            TectonicSDKBridge.getInstance(activity).getOverrides(new TectonicSDK.Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject overrides) {
                    Log.d(TAG, "TectonicSDKBridge getOverrides onSuccess overrides=" + overrides);
                    // The same requestCode comes back to the activity's onActivityResult, where
                    // the returned Intent can be given to overrideTectonicSettings.
                    activity.startActivityForResult(OverrideUtils.createIntent(activity, overrides), requestCode);
                }

                @Override
                protected void onError(TectonicException error) {
                    Log.d(TAG, "TectonicSDKBridge getOverrides onError error=" + error.getMessage());
                    // Falls back to toString when the exception has no message, so the Toast
                    // always has text.
                    Toast.makeText(activity, error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public static void overrideTectonicSettings(final Activity activity, Intent data) {
        Log.d(TAG, "overrideTectonicSettings");
        try {
            // A null Intent, a missing extra or malformed JSON throws here, and the catch below
            // shows it as a Toast.
            JSONObject jsonObject = new JSONObject(data.getStringExtra("json"));
            TectonicSDKBridge.getInstance(activity).setOverrides(jsonObject, new TectonicSDK.Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // Success is only logged; the user gets no confirmation.
                    Log.d(TAG, "TectonicSDKBridge setOverrides onSuccess jsonObject=" + jsonObject);
                }

                @Override
                protected void onError(TectonicException error) {
                    Log.d(TAG, "TectonicSDKBridge setOverrides onError error=" + error.getMessage());
                    Toast.makeText(activity, error.getMessage() != null ? error.getMessage() : error.toString(), Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, e.getMessage() != null ? e.getMessage() : e.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
