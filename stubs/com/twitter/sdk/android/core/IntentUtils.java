package com.twitter.sdk.android.core;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Twitter Kit's intent helper: starts the intent when an activity takes it.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    public static boolean safeStartActivity(Context context, Intent intent) {
        if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty())
            return false;
        context.startActivity(intent);
        return true;
    }
}
