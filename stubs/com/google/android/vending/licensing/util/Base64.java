package com.google.android.vending.licensing.util;

/**
 * Stand-in for the licensing library's Base64 encoder.
 */
public class Base64 {

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
