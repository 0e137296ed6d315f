/*
 * Returns the configured web view user agent only on the ITV Racing flavor and only when that
 * setting is non-empty; otherwise it returns null.
 */
package co.evrato.fancompanion.util;

import android.text.TextUtils;

import co.evrato.fancompanion.Flavors;
import co.evrato.mercury.lvisbindings.AppSettings;

public class WebViewHelper {

    private static boolean isUserAgentAvailable() {
        return !TextUtils.isEmpty(AppSettings.getString("user_agent_for_webviews"));
    }

    private static String getUserAgent() {
        return AppSettings.getString("user_agent_for_webviews");
    }

    public static String getUserAgentIfAvailable() {
        if (Flavors.isITV_RACING() && isUserAgentAvailable()) return getUserAgent();
        else return null;
    }
}
