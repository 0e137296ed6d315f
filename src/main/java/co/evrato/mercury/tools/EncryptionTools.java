/*
 * Encrypts and decrypts strings with AesCbcWithIntegrity, using one key set that is stored as a
 * string in preferences and created on first use. Both methods return their input unchanged if
 * anything fails, so a failed decrypt hands back the ciphertext string.
 */
package co.evrato.mercury.tools;

import android.text.TextUtils;

import co.evrato.mercury.util.AesCbcWithIntegrity;

public class EncryptionTools {

    public static String encrypt(String value) {
        try {
            // The result is the cipher text, IV and MAC joined in one string, the form that
            // decrypt parses.
            value = AesCbcWithIntegrity.encrypt(value, getSecretKeys()).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String decrypt(String encryptedValue) {
        String value = encryptedValue;
        try {
            AesCbcWithIntegrity.CipherTextIvMac civ =
                    new AesCbcWithIntegrity.CipherTextIvMac(encryptedValue);
            value = AesCbcWithIntegrity.decryptString(civ, getSecretKeys());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private static AesCbcWithIntegrity.SecretKeys getSecretKeys() throws Exception {
        AesCbcWithIntegrity.SecretKeys keys;
        // If this stored value is lost, a new key set is made, and text encrypted under the old
        // one no longer decrypts.
        String secretKeys = PrefsTools.readString("key_secret_keys");
        if (!TextUtils.isEmpty(secretKeys)) {
            keys = AesCbcWithIntegrity.keys(secretKeys);
        } else {
            keys = AesCbcWithIntegrity.generateKey();
            PrefsTools.writeString("key_secret_keys", keys.toString());
        }
        return keys;
    }
}
