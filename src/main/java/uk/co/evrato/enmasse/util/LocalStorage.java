/*
 * Persists string values by key in one serialized LRUCache file in the Enmasse cache directory.
 * Each write reads the whole file, sets one key and writes it all back, and each read reloads the
 * file, so nothing stays in memory between calls.
 */
package uk.co.evrato.enmasse.util;

import java.io.File;

import uk.co.evrato.enmasse.core.Enmasse;

public class LocalStorage {
	public static final String KEY_SESSION_ID = "key_session_id";
	
	private static String getStoragePath() {
		return Enmasse.getInstance().getCacheDirPath() +
			File.separator + "enmasse_storage.ser";
	}
	
	public static void writeString(String key, String value) {
		final LRUCache<Object, Object> cache = FileTools.<Object, Object>read(LocalStorage.getStoragePath());
		cache.put(key, value);
		FileTools.<Object, Object>write(LocalStorage.getStoragePath(), cache);
	}
	
	public static String readString(String key) {
		final LRUCache<Object, Object> cache = FileTools.<Object, Object>read(LocalStorage.getStoragePath());
		final Object value = cache.get(key);
		// Returns null for an absent key and also when the file could not be read, since FileTools
		// then hands back an empty cache.
		return value != null ? (String) value : null;
	}
}
