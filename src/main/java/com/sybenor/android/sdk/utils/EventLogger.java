/*
 * Sends each JS log line to logcat when TectonicSDK.JS_TO_LOGCAT is set and, once enabled, also
 * posts it as a LogEvent on the default EventBus; the two outputs are independent.
 */
package com.sybenor.android.sdk.utils;

import android.util.Log;

import com.sybenor.android.sdk.TectonicSDK;
import com.sybenor.android.sdk.event.LogEvent;

import org.greenrobot.eventbus.EventBus;

public class EventLogger {

    private static String TAG = "EventLog";

    /**
     * Static, so the switch applies process-wide; off until setLogEventEnabled(true).
     */
    private static boolean logEventEnabled = false;

    public static void log(String event) {
        if (TectonicSDK.JS_TO_LOGCAT) {
            Log.d(TAG, event);
        }
        if (logEventEnabled) {
            EventBus.getDefault().post(new LogEvent(event));
        }
    }

    public static void setLogEventEnabled(boolean on) {
        logEventEnabled = on;
    }

}
