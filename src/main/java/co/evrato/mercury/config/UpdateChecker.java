/*
 * Decides whether the app must or should update by comparing the current version with the minimum
 * and recommended versions, one dotted part at a time.
 */
package co.evrato.mercury.config;

import android.text.TextUtils;

/**
 * Compares dotted version numbers, such as "3.2.0", part by part.
 */
public class UpdateChecker {

    public enum UpdateStatus {
        UP_TO_DATE,
        SHOULD_UPDATE,
        MUST_UPDATE
    }

    /**
     * MUST_UPDATE when the current version is below the minimum, SHOULD_UPDATE when it is below
     * the recommended one. An empty minimum or recommended version asks for nothing.
     */
    public static UpdateStatus checkForUpdate(String currentVersion, String minVersion, String recommendedVersion) {
        // The minimum is checked first, so a version below both thresholds gets MUST_UPDATE.
        if (isOlder(currentVersion, minVersion))
            return UpdateStatus.MUST_UPDATE;
        if (isOlder(currentVersion, recommendedVersion))
            return UpdateStatus.SHOULD_UPDATE;
        return UpdateStatus.UP_TO_DATE;
    }

    /**
     * currentVersion must not be null, since it is trimmed. Example: "3.1.9" against "3.2"
     * compares 3 with 3, then 1 with 2, so it is older.
     */
    private static boolean isOlder(String version, String other) {
        if (TextUtils.isEmpty(other))
            return false;
        String[] a = version.trim().split("\\.");
        String[] b = other.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = part(a, i) - part(b, i);
            if (diff != 0)
                return diff < 0;
        }
        return false;
    }

    private static int part(String[] parts, int index) {
        // Missing parts count as 0, so "3.2" equals "3.2.0".
        if (index >= parts.length)
            return 0;
        // Keeps only the leading digits: "2-beta" reads as 2 and "rc1" as 0.
        String digits = parts[index].replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
