/*
 * Keeps each poll's vote as an int array in an LRUCache stored in a serialized file in the cache
 * directory, keyed by poll id. Every save reads the whole cache from the file, adds the entry and
 * writes it back.
 */
package uk.co.evrato.lvis.util;

import java.io.File;

import uk.co.evrato.enmasse.util.FileTools;
import uk.co.evrato.enmasse.util.LRUCache;
import uk.co.evrato.lvis.core.LViS;

public class VotesStorage {

	private static String storageFilePath() {
        return LViS.getInstance().getCacheDirPath() + File.separator + "lvis_storage.ser";
    }

    public static void saveVote(long pollId, int[] pollVote) {
        LRUCache cache = FileTools.read(storageFilePath());
        // The long id is boxed to a Long key, and a later vote for the same poll replaces the
        // earlier one.
        cache.put(pollId, pollVote);
        FileTools.write(storageFilePath(), cache);
    }

    public static int[] readVote(long pollId) {
        Object value = FileTools.read(storageFilePath()).get(pollId);

        // A poll with no stored vote gives null.
        return value != null ? (int[]) value : null;
    }

}
