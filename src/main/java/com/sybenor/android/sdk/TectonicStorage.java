/*
 * Keeps the ids of completed polls as decimal strings in one string set under a fixed preferences
 * key, through PrefsTools.
 */
package com.sybenor.android.sdk;

import co.evrato.mercury.tools.PrefsTools;

import java.util.Set;

public class TectonicStorage {
    private static final String KEY_COMPLETED_POLLS = "key_completed_polls";

    public static final String KEY_LOGS = "key_logs";

    public static boolean isPollCompleted(int id) {
        Set<String> ids = PrefsTools.readSet(KEY_COMPLETED_POLLS);
        // Ids are compared as text, so poll 42 is found only if "42" was stored.
        return ids.contains(String.valueOf(id));
    }

    public static void markPollCompleted(int id) {
        Set<String> ids = PrefsTools.readSet(KEY_COMPLETED_POLLS);
        // Read, add, write back: marking an id twice leaves one entry, because it is a set.
        ids.add(String.valueOf(id));
        PrefsTools.writeSet(KEY_COMPLETED_POLLS, ids);
    }
}
