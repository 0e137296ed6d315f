/*
 * Saves and loads an LRUCache through Java object serialization at a file path. Both methods
 * swallow every exception, so write gives no sign of failure, and read falls back to a new empty
 * cache when the file is missing, unreadable or holds an object of another type.
 */
package uk.co.evrato.enmasse.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@SuppressWarnings("unchecked")
public class FileTools {
	public static <K, V> void write(String path, LRUCache<K, V> prefs) {
		FileOutputStream fileOut = null;
		ObjectOutputStream objectOut = null;  
		try {
			fileOut = new FileOutputStream(path);
			objectOut = new ObjectOutputStream(fileOut);
			objectOut.writeObject(prefs);
			objectOut.flush();
		} catch (Exception ex) {
			
		} finally {
			try {
				if (objectOut != null) {
					// Closing the object stream first flushes and closes the file stream under it;
					// the second close is then harmless.
					objectOut.close();
				}
				if (fileOut != null) {
					fileOut.close();
				}
			} catch (Exception ex) {}
		}
	}
	
	public static <K, V> LRUCache<K, V> read(String path) {
		FileInputStream fileIn = null;
		ObjectInputStream objectIn = null;
		// This empty cache is what the caller gets on any failure, so a first run with no file
		// behaves like an empty store.
		LRUCache<K, V> cache = new LRUCache<K, V>();
		try {
			fileIn = new FileInputStream(path);
			objectIn = new ObjectInputStream(fileIn);
			cache = (LRUCache<K, V>) objectIn.readObject();
		} catch (Exception ex) {
			
		} finally {
			try {
				if (objectIn != null) {
					objectIn.close();
				}
				if (fileIn != null) {
					fileIn.close();
				}
			} catch (Exception ex) {}
		}
		return cache;
	}
}
