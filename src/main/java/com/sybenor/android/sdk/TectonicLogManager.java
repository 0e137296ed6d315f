/*
 * Keeps an append-only journal of SDK events as a JSON array stored in preferences under
 * "key_logs". The single instance loads the stored array when getInstance first creates it. Each
 * logEntry call then builds an entry with time, type and error, adds fields that depend on the
 * event, appends it to the in-memory array and rewrites the whole array to storage. Memory and
 * storage stay in step only while every write goes through this instance.
 */
package com.sybenor.android.sdk;

import android.os.Build;

import co.evrato.mercury.tools.PrefsTools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TectonicLogManager {

    private static TectonicLogManager mInstance;

    private static final String DATA_FORMAT_PATTERN = "yyyy-MM-dd 'T' HH:mm:ss Z";
    /**
     * Timestamps read as year-month-day, a literal T with a space on each side, then
     * hours:minutes:seconds and a numeric zone offset such as +0100.
     */
    private static final SimpleDateFormat DATA_FORMAT = new SimpleDateFormat(DATA_FORMAT_PATTERN, Locale.getDefault());

    /**
     * In-memory copy of every entry so far. appendAndSave grows it and writes it out whole each
     * time, so the stored text grows with every event.
     */
    private JSONArray mLogData = new JSONArray();

    private TectonicLogManager() {
        mLogData = getLogs();
    }

    public static TectonicLogManager getInstance() {
        if (mInstance == null) {
            mInstance = new TectonicLogManager();
        }
        return mInstance;
    }

    public static class EVENT {
        public static final String INIT = "init";
        public static final String CONNECTED = "connected";
        public static final String DISCONNECTED = "disconnected";
        public static final String LOGIN = "login";
        public static final String VOTES_LEFT_CHANGED = "votes left";
        public static final String VOTE_OPEN = "vote open";
        public static final String VOTE_CLOSED = "vote closed";
        public static final String VOTE_SENT = "vote sent";
        public static final String REGISTER = "register";
        public static final String POLL_OPEN = "poll open";
        public static final String POLL_CLOSED = "poll closed";
    }

    public static class ENTRY {
        public static final String TIME = "time";
        public static final String TYPE = "type";
        public static final String ERROR = "error";
    }

    public static class ENTRY_EXTRA {
        public static final String OS = "os";
        public static final String VERSION = "version";
        public static final String CONTESTANT = "contestant";
        public static final String NUMBER = "number";
    }

    /**
     * A null error is stored as the string "false", so success entries carry the key too. A
     * JSONException only prints, and the entry is returned with whatever fields were set.
     */
    private JSONObject makeDefaultEntry(String type, String error) {
        JSONObject l = new JSONObject();
        try {
            l.put(ENTRY.TIME, DATA_FORMAT.format(new Date()));
            l.put(ENTRY.TYPE, type);
            l.put(ENTRY.ERROR, error == null ? "false" : error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return l;
    }

    /**
     * Serializes the full array rather than just the new entry, so each call's cost grows with the
     * log's length.
     */
    private void appendAndSave(JSONObject entry) {
        mLogData.put(entry);
        writeTectonicLog(mLogData);
    }

    /**
     * The entry is saved even when the extra fields fail. A null event makes the switch throw
     * NullPointerException, and a non-Integer extra makes the int cast throw ClassCastException.
     * Both are caught below, leaving only the default fields. Events other than the three listed
     * get no extra fields.
     */
    public void logEntry(String event, String err, Object extra) {
        JSONObject l = makeDefaultEntry(event, err);
        try {
            switch (event) {
                case EVENT.INIT:
                    l.put(ENTRY_EXTRA.OS, "Android " + Build.VERSION.RELEASE);
                    l.put(ENTRY_EXTRA.VERSION, "v");
                    break;
                case EVENT.VOTE_SENT:
                    if (extra != null) {
                        l.put(ENTRY_EXTRA.CONTESTANT, (int) extra);
                    }
                    break;
                case EVENT.VOTES_LEFT_CHANGED:
                    if (extra != null) {
                        l.put(ENTRY_EXTRA.NUMBER, (int) extra);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        appendAndSave(l);
    }

    /**
     * Parses fresh from storage on every call instead of returning the in-memory array. Any
     * failure to read or parse gives an empty array, which is how a first run starts with no
     * entries.
     */
    public JSONArray getLogs() {
        try {
            return new JSONArray(readTectonicLog());
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void writeTectonicLog(JSONArray logs) {
        PrefsTools.writeString("key_logs", logs.toString());
    }

    private static String readTectonicLog() {
        return PrefsTools.readString("key_logs");
    }
}
