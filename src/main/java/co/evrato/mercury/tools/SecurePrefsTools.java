/*
 * Applies the same encrypt-on-write and decrypt-on-read scheme as SecureFileTools, but stores
 * through PrefsTools, so setAppContext must run first. Empty values skip encryption, and a missing
 * key reads back as "" because that is PrefsTools' default.
 */
package co.evrato.mercury.tools;

import android.content.Context;
import android.text.TextUtils;

/**
 * Secure preferences tool class.
 */
public class SecurePrefsTools {

    // region Public Methods
    public static void setAppContext(Context applicationContext) {
        PrefsTools.setAppContext(applicationContext);
    }

    public static void writeString(String key, String value) {
        if (!TextUtils.isEmpty(value))
            value = EncryptionTools.encrypt(value);
        PrefsTools.writeString(key, value);
    }

    public static String readString(String key) {
        String value = PrefsTools.readString(key);
        if (!TextUtils.isEmpty(value))
            value = EncryptionTools.decrypt(value);

        return value;
    }
    // endregion
}
