/*
 * Holds a project's configuration, resolves the active language and fetches project settings. The
 * current language is accepted only if it appears in locales and otherwise falls back lazily to
 * the default locale. getSettings() uses that language to pick the per-language object from
 * settings. The static loadSettings() fetches settings.json on the shared executor and hands the
 * parsed object to the callback without storing it here.
 */
package uk.co.evrato.lvis.model;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import uk.co.evrato.enmasse.util.ELog;
import uk.co.evrato.enmasse.util.Misc;
import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.util.ResultCallback;

public class Project {

    private String uuid;

    private int event_extra_time;
    private int history_ignore;
    private int audio_sync_default_delay;
    private int audio_sync_max_delay;
    private String app_settings;
    private String embed;
    private String tracking_id;
    private boolean is_localisation_supported;
    private String app_settings_digest;
    private List<Locale> locales;
    /**
     * Null until a valid language is set or getCurrentLanguage() fills in the default.
     */
    private String currentLanguage;

    private JsonObject settings;

    /**
     * unique project id
     * @return id
     */
    public String getUuid() {
        return uuid;
    }

    public int getEventExtraTime() {
        return event_extra_time;
    }

    /**
     * History ignore period in seconds
     * @return duration seconds
     */
    public int getHistoryIgnore() {
        return history_ignore;
    }

    /**
     * Default audio sync delay
     * @return default sync period
     */
    public int getAudioSyncDefaultDelay() {
        return audio_sync_default_delay;
    }

    /**
     * Maximum audio sync delay
     * @return max delay
     */
    public int getAudioSyncMaxDelay() {
        return audio_sync_max_delay;
    }

    /**
     * Mobile embed mode
     * @return mobile embed channel mode
     */
    public String getEmbed() {
        return embed;
    }

    /**
     * Tracking id
     * @return tracking id
     */
    public String getTrackingId() {
        return tracking_id;
    }

    /**
     * Returns whether project supported/config localisation
     * @return true if project supported localisation
     */
    public boolean isLocalisationSupported() {
        return is_localisation_supported;
    }

    public List<Locale> getLocales() {
        return locales;
    }

    public String getAppSettingsDigest() {
        return app_settings_digest;
    }

    /**
     * Returns the first locale flagged as default, or null if none is; locales must be non-null.
     */
    public String getDefaultLanguage() {
        for (Locale locale : locales) {
            if (locale.isDefault()) {
                return locale.getLanguage();
            }
        }
        return null;
    }

    private boolean hasLanguage(String language) {

        for (Locale locale : locales) {
            if (locale.getLanguage().equals(language)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An unknown language is logged and ignored, so the previous choice stays in effect.
     */
    public void setCurrentLanguage(String currentLanguage) {
        ELog.d(LViS.TAG, "setCurrentLanguage language=" + currentLanguage);
        if (hasLanguage(currentLanguage)) {
            this.currentLanguage = currentLanguage;
        } else {
            ELog.d(LViS.TAG, "attempt to set unknown language=" + currentLanguage);
        }
    }

    public String getCurrentLanguage() {
        if (currentLanguage == null) {
            // The default is cached on first use. If there is no default locale it stays null and
            // is looked up again on the next call.
            currentLanguage = getDefaultLanguage();
        }
        return currentLanguage;
    }

    /***
     * Settings for current language
     * @return settings
     */
    public JsonObject getSettings() {
        if (settings != null) {
            String currentLanguage = getCurrentLanguage();
            // settings maps language codes to objects; without any settings an empty object is
            // returned instead.
            return settings.get(currentLanguage).getAsJsonObject();
        } else {
            return new JsonObject();
        }
    }

    /***
     * Loads project settings. Callback: onFailed(error), onSuccess(settings json)
     *
     * @param callback notifies when settings loaded
     * @see ResultCallback
     */
    public static void loadSettings(final ResultCallback callback) {
        String host = LViS.getInstance().getHost();
        final String projectId = LViS.getInstance().getProjectUuid();
        // The path uses the first two characters of the project uuid as a directory, so the uuid
        // needs at least two characters.
        final String url = "https://" + host + "/projects/" + projectId.substring(0, 2) + "/" + projectId + "/settings.json";
        LViS.getExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ELog.d(LViS.TAG, "loadSettings url=" + url);
                    // Ten-second timeout; any exception from the request or the parsing ends in
                    // onFailed.
                    String json = Misc.httpGet(url, 10000);
                    JsonObject result = new JsonParser().parse(json).getAsJsonObject();
                    ELog.d(LViS.TAG, "loadSettings onSuccess json=" + json);
                    // Runs on the executor thread, so callers must hop threads themselves if they
                    // need a different one.
                    callback.onSuccess(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    String error = e != null ? e.getMessage() : "unknown";
                    ELog.d(LViS.TAG, "loadSettings onFailed error=" + error);
                    callback.onFailed(error);
                }
            }
        });
    }

}
