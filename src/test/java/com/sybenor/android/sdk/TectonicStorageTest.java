/*
 * Tests, under Robolectric, how TectonicStorage keeps completed poll ids and how
 * TectonicLogManager writes its log entries, reading back what each left in PrefsTools'
 * preferences.
 */
package com.sybenor.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import co.evrato.mercury.tools.PrefsTools;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TectonicStorageTest {

    @Before
    public void setUp() {
        // PrefsTools needs the application context before any storage call reads or writes
        // preferences, so it is set before each test.
        PrefsTools.setAppContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void completedPollsAreKeptById() {
        assertFalse(TectonicStorage.isPollCompleted(7));
        TectonicStorage.markPollCompleted(7);
        // Marking the same id twice must leave a single stored entry, as the set size of 1 below
        // checks.
        TectonicStorage.markPollCompleted(7);
        assertTrue(TectonicStorage.isPollCompleted(7));
        assertFalse(TectonicStorage.isPollCompleted(8));
        assertEquals(1, PrefsTools.readSet("key_completed_polls").size());
    }

    @Test
    public void logEntriesAreStoredWithTheirExtras() throws Exception {
        TectonicLogManager log = TectonicLogManager.getInstance();
        log.logEntry(TectonicLogManager.EVENT.VOTE_SENT, null, 3);
        log.logEntry(TectonicLogManager.EVENT.LOGIN, "denied", null);

        JSONArray stored = new JSONArray(PrefsTools.readString(TectonicStorage.KEY_LOGS));
        // Earlier tests may have left entries in the stored array, so the two just logged are read
        // from its end: the vote second to last and the login last.
        JSONObject vote = stored.getJSONObject(stored.length() - 2);
        assertEquals("vote sent", vote.getString("type"));
        // A null error is stored as the string "false", and the extra 3 is stored as the
        // "contestant" field.
        assertEquals("false", vote.getString("error"));
        assertEquals(3, vote.getInt("contestant"));
        assertEquals("denied", stored.getJSONObject(stored.length() - 1).getString("error"));
    }
}
