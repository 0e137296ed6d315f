package co.evrato.mercury.tools;

import java.security.MessageDigest;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class StringTools {

    /**
     * floorEntry picks the largest power of 1000 that is at most the value.
     */
    private static final NavigableMap<Long, String> unitPrefixes = new TreeMap<>();

    static {
        unitPrefixes.put(1_000L, "k");
        unitPrefixes.put(1_000_000L, "M");
        unitPrefixes.put(1_000_000_000L, "G");
        unitPrefixes.put(1_000_000_000_000L, "T");
        unitPrefixes.put(1_000_000_000_000_000L, "P");
        unitPrefixes.put(1_000_000_000_000_000_000L, "E");
    }

    /**
     * Format a number in the human readable 1k, 10k, 1M, ... format.
     *
     * @param value to format
     * @return human readable number
     */
    public static String format(long value) {
        String format;
        // -Long.MIN_VALUE overflows back to itself, so format MIN_VALUE + 1 instead. Truncation
        // gives the same text, "-9E".
        if (value == Long.MIN_VALUE) format = format(Long.MIN_VALUE + 1);
        else if (value < 0) format = "-" + format(-value);
        else if (value < 1000) format = Long.toString(value);
        else {
            Map.Entry<Long, String> e = unitPrefixes.floorEntry(value);
            Long divideBy = e.getKey();
            String unit = e.getValue();

            // The result is truncated to whole units, e.g. 1500 -> 1500 / 100 / 10 = "1k", and
            // 999_999 -> "999k".
            format = String.valueOf(value / (divideBy / 10) / 10) + unit;
        }

        return format;
    }

    /**
     * Convert first char to upper case.
     *
     * @param str to convert
     * @return modified string
     */
    public static String capitalize(String str) {
        // Null and empty input both give "", never null.
        if (str == null || str.length() == 0) return "";

        char first = str.charAt(0);
        if (Character.isUpperCase(first)) return str;

        return Character.toUpperCase(first) + str.substring(1);
    }

    /**
     * Throws if SHA-1 or UTF-8 is unavailable. The result is 40 lowercase hex characters.
     */
    public static String sha1(String text) throws Exception {
        // get MessageDigest
        MessageDigest md = MessageDigest.getInstance("SHA-1");

        // get byte array
        byte[] buffer = text.getBytes("UTF-8");

        // hash it
        md.update(buffer);
        byte[] digest = md.digest();

        // append all bytes in a hex string
        StringBuffer hexStr = new StringBuffer(); // int to hex nibbles
        for (int i = 0; i < digest.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 to keep
            // zero padding, e.g. 0x0a -> "10a" -> "0a".
            hexStr.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
        }

        // return string
        return hexStr.toString();
    }
}
