/*
 * Thin static wrappers over android.util.Log.
 */
package co.evrato.mercury;

import android.util.Log;

/**
 * The project's log: a wrapper for android.util.Log that takes a null message.
 */
public class MLog {

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into "null" instead of passing null to Log.
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
