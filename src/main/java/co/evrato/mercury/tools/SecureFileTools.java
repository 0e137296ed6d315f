/*
 * Stores string values encrypted in a key–value map that FileTools reads and writes. Each write
 * loads the whole map, replaces one entry and writes the full map back. Empty or null values are
 * stored without encryption. readString returns null for a key that is absent.
 */
package co.evrato.mercury.tools;

import android.content.Context;
import android.text.TextUtils;

import co.evrato.mercury.MLog;

import java.util.Map;

/**
 * Preferences tool class that stores values in a file and encrypts them.
 */
public class SecureFileTools {

    // region Prop and Ctr
    private static final String tag = SecureFileTools.class.getSimpleName();
    // endregion

    // region Public Methods
    public static void setAppContext(Context applicationContext) {
        FileTools.setAppContext(applicationContext);
    }

    public static void writeString(String key, String value) {
        // Only the key is logged, never the value.
        MLog.d(tag, "writeString key=" + key);

        if (!TextUtils.isEmpty(value))
            value = EncryptionTools.encrypt(value);

        Map<String, String> data = FileTools.read();
        data.put(key, value);
        FileTools.write(data);
    }

    public static String readString(String key) {
        String value = null;

        Map<String, String> data = FileTools.read();
        if (data.containsKey(key))
            value = data.get(key);

        // Skips decryption for null or empty entries, so those come back unchanged.
        if (!TextUtils.isEmpty(value))
            value = EncryptionTools.decrypt(value);

        MLog.d(tag, "readString key=" + key);

        return value;
    }
    // endregion
}
