package com.meldelio;

/**
 * Stand-in for the Meldelio SDK's debug log: off, as in a release build.
 */
public final class DebugLog {

    private DebugLog() {
    }

    public static boolean isEnabled() {
        return false;
    }

    public static void log(Throwable throwable) {
    }
}
