/*
 * Fetches and parses the config on ThreadTools' worker and reports through Callback. The callback
 * runs once per loadConfig, on the worker thread, so UI updates need a hop to the main thread.
 */
package co.evrato.mercury.config;

import com.google.gson.Gson;

import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.HttpTools;
import co.evrato.mercury.tools.ThreadTools;

/**
 * Loads the app config JSON from a URL on the worker thread and calls back there.
 */
public class ConfigLoader {
    private static final String TAG = ConfigLoader.class.getSimpleName();

    public interface Callback {
        void onConfigLoaded(Config config);

        void onFailedToLoadConfig(String reason);
    }

    public static void loadConfig(final String url, final Callback callback) {
        ThreadTools.getWorker().execute(new Runnable() {
            @Override
            public void run() {
                Config config;
                try {
                    config = new Gson().fromJson(HttpTools.httpGet(url), Config.class);
                } catch (Exception e) {
                    MLog.e(TAG, "loadConfig " + url + " " + e);
                    // Falls back to toString when the exception has no message, so the reason is
                    // never null.
                    callback.onFailedToLoadConfig(e.getMessage() != null ? e.getMessage() : e.toString());
                    return;
                }
                // Gson returns null for an empty body, so this check covers that case as well as
                // JSON missing the lvis or projects levels.
                if (config == null || config.lvis == null || config.lvis.projects == null) {
                    callback.onFailedToLoadConfig("No LViS projects in the config at " + url);
                } else {
                    callback.onConfigLoaded(config);
                }
            }
        });
    }
}
