/*
 * Static wrapper over the app's default SharedPreferences. setAppContext must be called before any
 * other method, because each call looks up the preferences through the stored context. Reads of a
 * missing key return "" or an empty set. Writes use commit(), which saves synchronously on the
 * calling thread.
 */
package co.evrato.mercury.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Shared preferences tool class.
 */
public class PrefsTools {

    // region Prop and Ctr
    private static Context appContext;
    // endregion

    // region Public Methods
    public static void setAppContext(Context applicationContext) {
        appContext = applicationContext;
    }

    /**
     * SharedPreferences holds registered listeners weakly, so the caller must keep its own strong
     * reference or the listener may stop being called.
     */
    public static void setListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // setup the new listener
        PreferenceManager.getDefaultSharedPreferences(appContext)
                .registerOnSharedPreferenceChangeListener(listener);
    }

    public static String readString(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        String value = prefs.getString(key, "");

        return value;
    }

    public static void writeString(String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();

        // save value in shared prefs
        editor.putString(key, value);
        editor.commit();
    }

    public static Set<String> readSet(String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        // The returned set belongs to SharedPreferences and should be copied before it is changed.
        Set<String> value = prefs.getStringSet(key, new HashSet<String>());

        return value;
    }

    public static void writeSet(String key, Set<String> value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();

        // save value in shared prefs
        editor.putStringSet(key, value);
        editor.commit();
    }


    public static void clearAll() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Removes every key in the default preferences file, including the encrypted values that
        // SecurePrefsTools stores through this class.
        sharedPreferences.edit().clear().commit();
    }
    // endregion
}
