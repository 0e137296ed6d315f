package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the licensing library (in the form with a credentials callback). No licence server
 * can be reached from here, and this stand-in's always refuses: every check answers NOT_LICENSED,
 * with no signed licence data.
 */
public class LicenseChecker {

    public interface CredentialsCallback {
        void onCredentials(String signedData, String signature);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CredentialsCallback credentialsCallback;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey, CredentialsCallback credentialsCallback) {
        this.credentialsCallback = credentialsCallback;
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                credentialsCallback.onCredentials(null, null);
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
