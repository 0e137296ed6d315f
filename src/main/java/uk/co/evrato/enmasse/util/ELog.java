/*
 * Static debug logger: lines are dropped until enableTags switches it on, after which only lines
 * whose tag is in the enabled list are prefixed with the time and tag, passed to the optional
 * callback and printed to standard output.
 */
package uk.co.evrato.enmasse.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class ELog {
	public static interface Callback {
		void onLogged(String line);
	}
	
	private static boolean enabled = false;
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private static List<String> enabledTags = new ArrayList<String>();
	private static Callback callback;
	
	private ELog() {
		
	}
	
	public static void registerCallback(Callback _callback) {
		callback = _callback;
	}
	
	public static void enableTags(String[] tags) {
		enabled = true;
		// Replaces the whole tag list rather than adding to it.
		enabledTags = Arrays.asList(tags);
	}
	
	/**
	 * Being synchronized also serializes use of the shared SimpleDateFormat, which is not
	 * thread-safe.
	 */
	public static synchronized void d(String tag, String line) {
		if (enabled && enabledTags.contains(tag)) {
			line = timeFormat.format(new Date()) + " " + tag + " " + line;
			if (callback != null) {
				callback.onLogged(line);
			}
			System.out.println(line);
		}
	}
}
