package com.google.android.vending.licensing;

/**
 * Stand-in for the licensing library's AES obfuscator of the cached licence response. This
 * stand-in caches no response, so it keeps nothing.
 */
public class AESObfuscator implements Obfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
