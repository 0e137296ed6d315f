/*
 * Adds a missing scheme to URLs, opens URLs in a Custom Tab or another app, and pulls simple
 * values out of URL strings. Both opening methods do nothing for a null or empty URL. They print
 * any exception instead of rethrowing it.
 */
package co.evrato.mercury.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import co.evrato.mercury.R;

public class UrlTools {

    /**
     * Accepted values for the prefixType argument of fixUrl.
     */
    public static final String PREFIX_TYPE_HTTP = "prefix_type_http";
    public static final String PREFIX_TYPE_HTTPS = "prefix_type_https";

    private UrlTools() {
    }

    /**
     * @return URL with correct format
     */
    public static String fixUrl(String url) {
        if (url != null && !url.startsWith("http:") && !url.startsWith("https:"))
            url = "http:" + url;

        return url;
    }

    /**
     * @param prefixType supported types PREFIX_TYPE_HTTP or PREFIX_TYPE_HTTPS
     * @return URL with correct format
     */
    public static String fixUrl(String url, String prefixType) {
        String PREFIX = "";

        if (url != null && !url.startsWith("http:") && !url.startsWith("https:")) {
            // An unrecognised prefixType leaves PREFIX empty, so the URL comes back unchanged.
            switch (prefixType) {
                case PREFIX_TYPE_HTTP:
                    PREFIX = "http:";
                    break;
                case PREFIX_TYPE_HTTPS:
                    PREFIX = "https:";
                    break;
            }

            url = PREFIX + url;
        }

        return url;
    }

    /**
     * customTabColor is a color resource id, resolved through ContextCompat.getColor.
     */
    public static void openUrlInternally(Activity activity, String url, int customTabColor) {
        try {
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                // Custom Tabs are used from Jelly Bean. Older devices get a plain view intent in a
                // new task.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setToolbarColor(ContextCompat.getColor(activity, customTabColor));
                    builder.setStartAnimations(activity, R.anim.slide_right_in, R.anim.slide_left_out);
                    CustomTabsIntent customTabsIntent = builder.build();
                    customTabsIntent.launchUrl(activity, Uri.parse(url));
                } else {
                    // FLAG_ACTIVITY_NEW_TASK opens the viewer in its own task.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the URL in whichever app handles ACTION_VIEW for it, then requests the slide
     * transition.
     */
    public static void openUrlExternally(Activity activity, String url) {
        try {
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the first occurrence of paramName anywhere in the string and skips one character after
     * it, expected to be '='. For example, "a?x=1&y=2" with "y" gives startIndex 6+1+1=8 and the
     * result "2". Returns "" when the name is absent.
     */
    public static String getUrlParameter(String urlToSearch, String paramName) {
        String result = "";

        if (urlToSearch.contains(paramName)) {
            int startIndex = urlToSearch.indexOf(paramName) + paramName.length() + 1;
            int stopIndex = startIndex;

            // the value ends at the next '&' or '?'
            while (stopIndex < urlToSearch.length() && urlToSearch.charAt(stopIndex) != '&' && urlToSearch.charAt(stopIndex) != '?') {
                stopIndex++;
            }

            result = urlToSearch.substring(startIndex, stopIndex);
        }

        return result;
    }


    public static boolean isPdfFile(String currentUrl) {
        // Only the URI path is checked, so the query is ignored and ".../doc.pdf?dl=1" still
        // returns true; the match is case-sensitive.
        return Uri.parse(currentUrl).getPath().endsWith(".pdf");
    }

}
