/*
 * Keeps one serializable map in a single file in the app cache, using Java serialization.
 * setAppContext must run first. Without it the path lookup throws, which write only logs and read
 * turns into an empty map.
 */
package co.evrato.mercury.tools;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class FileTools {

	private static Context appContext;

	public static void setAppContext(Context context) {
		appContext = context;
	}

	private static String getPrefsFilePath() {
		return appContext.getCacheDir().getPath() +
				File.separator + "file_prefs.ser";
	}

	/**
	 * Each call replaces the whole file with the given map. The map and its keys and values must
	 * be Serializable, or the write fails and is only logged.
	 */
	public static <K,V> void write(Map<K,V> prefs) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			try {
				fos = new FileOutputStream(getPrefsFilePath());
				oos = new ObjectOutputStream(fos);
				oos.writeObject(prefs);
				oos.flush();
			} finally {
				if (oos != null) {
					oos.close();
				}
				if (fos != null) {
					fos.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static <K,V> Map<K,V> read() {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		Map<K,V> prefs = new HashMap<>();
		try {
			fis = new FileInputStream(getPrefsFilePath());
			ois = new ObjectInputStream(fis);
			// Unchecked cast: the stored map's types are not checked against K and V.
			prefs = (Map<K,V>) ois.readObject();
		} catch (Exception e) {
			// missing or unreadable file: fall back to an empty map
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (Exception e) {
				// closing failures are ignored
			}
		}
		return prefs;
	}
}
