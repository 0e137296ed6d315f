/*
 * Checks that a string is non-empty and matches the platform's e-mail pattern; null counts as
 * invalid, and the pattern is never run on it.
 */
package co.evrato.mercury.tools;

import android.text.TextUtils;
import android.util.Patterns;

public class ValidationTools {

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
