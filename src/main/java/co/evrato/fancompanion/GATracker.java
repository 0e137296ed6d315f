/*
 * Writes analytics-style events to the debug log. Each trackEvent overload builds one line
 * prefixed by the tracker's id. The Category and Action constants supply the exact strings
 * written. Subclasses fix the id, as the shop tracker does.
 */
package co.evrato.fancompanion;

import android.content.Context;

import co.evrato.mercury.MLog;

/**
 * Tracks the user's actions as analytics events (category, action, label) under the settings'
 * tracking id. No analytics service can be reached from here, so each event goes to the log.
 */
public class GATracker {
    private static final String TAG = GATracker.class.getSimpleName();

    /**
     * Each constant's value is the literal category text that appears in the log line.
     */
    public static class Category {
        public static final String AD = "Ad", AD_BANNER = "Ad banner", ARTICLE = "Article", AUTOPLAY_VIDEO = "Autoplay video",
                CONTESTANT_FILTERS = "Contestant filters", FILTER = "Filter", GALLERY = "Gallery", GET_THE_LOOK = "Get the look",
                GRID = "Grid", HEADER_AD = "Header ad", LIVE = "Live", MORE = "More", MPU = "MPU", NAV = "Nav",
                PLAYLIST = "Playlist", PROFILE = "Profile", PROMO_TILE = "Promo tile", REPORT_PROBLEM = "Report a problem",
                SELFIE_FILTERS = "Selfie filters", SPLASH = "Splash", SSTO = "SSTO", TRACK = "Track", VIDEO = "Video",
                VOTE = "Vote", XPLORE = "Xplore";
    }

    public static class Action {
        public static final String ABOUT = "About", CLICK = "Click", CLOSE_CLICK = "Close click", ERROR = "Error",
                IMPRESSION = "Impression", LEADERBOARD = "Leaderboard", MUTE = "Mute", PLAY = "Play", SHARE = "Share",
                SIGN_IN_FB = "Sign in Facebook", SIGN_IN_TW = "Sign in Twitter", SIGN_OUT = "Sign out", SUBMIT = "Submit",
                UMUTE = "Unmute", VIDEO_25_PERCENT = "Video 25%", VIDEO_50_PERCENT = "Video 50%",
                VIDEO_75_PERCENT = "Video 75%", VIDEO_100_PERCENT = "Video 100%", VIEW = "View", VOTING_HELP = "Voting help";
    }

    /**
     * Prefixes every logged event, which keeps lines from different trackers apart.
     */
    private final String trackingId;

    public GATracker(Context context, String trackingId) {
        this.trackingId = trackingId;
    }

    public void trackEvent(String category, String action) {
        // Passes a null label, so the line has no label part.
        trackEvent(category, action, null);
    }

    public void trackEvent(String category, String action, String label) {
        // Drops the label part when it is null: ("Video", "Play") with id "shop" logs "shop event
        // category=Video action=Play".
        MLog.d(TAG, trackingId + " event category=" + category + " action=" + action + (label != null ? " label=" + label : ""));
    }

    public void trackEvent(String category, String action, String label, long value) {
        // Always writes the label, so a null label shows as "label=null".
        MLog.d(TAG, trackingId + " event category=" + category + " action=" + action + " label=" + label + " value=" + value);
    }
}
