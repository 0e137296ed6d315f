package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for Firebase Analytics. The app only obtains the instance, which starts collection.
 */
public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /**
     * Unlike Firebase Analytics, this instance collects and logs nothing.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }
}
