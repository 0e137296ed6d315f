/*
 * Encrypts strings with AES-CBC and authenticates them with HMAC-SHA256, using two separate keys,
 * and converts keys and results to and from text. encrypt draws a fresh IV, encrypts the text and
 * computes a MAC over the IV and the cipher text. decryptString recomputes that MAC and decrypts
 * only when it matches. Both sides need the same SecretKeys, which can be stored with toString and
 * read back with keys().
 */
package co.evrato.mercury.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC encryption with an HMAC-SHA256 over the IV and the cipher text (encrypt, then MAC).
 * Keys and cipher texts have a text form of base64 parts joined by ":".
 */
public class AesCbcWithIntegrity {

    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final String HMAC = "HmacSHA256";
    private static final int AES_KEY_BITS = 128;
    private static final int IV_BYTES = 16;
    /**
     * NO_WRAP keeps each base64 part on one line. The base64 alphabet has no ':', so splitting on
     * ':' separates the parts exactly.
     */
    private static final int BASE64_FLAGS = Base64.NO_WRAP;

    public static SecretKeys generateKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(AES_KEY_BITS, new SecureRandom());
        SecretKey confidentialityKey = generator.generateKey();
        // The HMAC key is 32 random bytes drawn on their own, so the encryption key and the
        // integrity key share no material.
        byte[] integrityKey = new byte[32];
        new SecureRandom().nextBytes(integrityKey);
        return new SecretKeys(confidentialityKey, new SecretKeySpec(integrityKey, HMAC));
    }

    /**
     * Reads the text form that SecretKeys.toString() gives.
     */
    public static SecretKeys keys(String keysStr) throws GeneralSecurityException {
        String[] parts = keysStr.split(":");
        // Exactly two parts are required; text with more or fewer colons is rejected before any
        // decoding.
        if (parts.length != 2)
            throw new GeneralSecurityException("Keys are not of the form aes:hmac");
        return new SecretKeys(new SecretKeySpec(decode(parts[0]), "AES"), new SecretKeySpec(decode(parts[1]), HMAC));
    }

    public static CipherTextIvMac encrypt(String plaintext, SecretKeys keys) throws GeneralSecurityException {
        byte[] iv = new byte[IV_BYTES];
        // A new random IV on every call makes two encryptions of the same text come out different.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        // The MAC covers the IV as well as the cipher text, so a change to either makes
        // decryptString throw.
        return new CipherTextIvMac(cipherText, iv, mac(iv, cipherText, keys.integrityKey));
    }

    /**
     * Throws when the MAC does not match, so a changed cipher text or a wrong key is never decrypted.
     */
    public static String decryptString(CipherTextIvMac civ, SecretKeys keys) throws GeneralSecurityException {
        byte[] expected = mac(civ.iv, civ.cipherText, keys.integrityKey);
        // The MAC is checked before the cipher is used at all; MessageDigest.isEqual compares the
        // arrays without stopping at the first byte that differs.
        if (!MessageDigest.isEqual(expected, civ.mac))
            throw new GeneralSecurityException("MAC does not match");
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, keys.confidentialityKey, new IvParameterSpec(civ.iv));
        return new String(cipher.doFinal(civ.cipherText), StandardCharsets.UTF_8);
    }

    private static byte[] mac(byte[] iv, byte[] cipherText, SecretKey integrityKey) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(HMAC);
        mac.init(integrityKey);
        // IV first, then cipher text. Both encrypt and decryptString go through this method, so
        // the order is the same on both sides.
        mac.update(iv);
        return mac.doFinal(cipherText);
    }

    private static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, BASE64_FLAGS);
    }

    private static byte[] decode(String text) {
        return Base64.decode(text, BASE64_FLAGS);
    }

    public static class SecretKeys {
        private final SecretKey confidentialityKey;
        private final SecretKey integrityKey;

        SecretKeys(SecretKey confidentialityKey, SecretKey integrityKey) {
            this.confidentialityKey = confidentialityKey;
            this.integrityKey = integrityKey;
        }

        @Override
        public String toString() {
            // The text form is aes:hmac, the order in which keys() reads it back.
            return encode(confidentialityKey.getEncoded()) + ":" + encode(integrityKey.getEncoded());
        }
    }

    public static class CipherTextIvMac {
        private final byte[] cipherText;
        private final byte[] iv;
        private final byte[] mac;

        CipherTextIvMac(byte[] cipherText, byte[] iv, byte[] mac) {
            this.cipherText = cipherText;
            this.iv = iv;
            this.mac = mac;
        }

        /**
         * Reads the text form iv:mac:cipherText that toString() gives.
         */
        public CipherTextIvMac(String text) {
            // The parts are read in the order iv, mac, cipherText, the same order toString writes
            // them.
            String[] parts = text.split(":");
            if (parts.length != 3)
                throw new IllegalArgumentException("Cipher text is not of the form iv:mac:cipherText");
            iv = decode(parts[0]);
            mac = decode(parts[1]);
            cipherText = decode(parts[2]);
        }

        @Override
        public String toString() {
            return encode(iv) + ":" + encode(mac) + ":" + encode(cipherText);
        }
    }
}
