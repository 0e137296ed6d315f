/*
 * Loads typefaces from assets through a process-wide cache keyed by asset path, and applies them
 * to text views with subpixel rendering turned on.
 */
package co.evrato.mercury.tools;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.Hashtable;

public class FontTools {

	public static void setFont(Context context, TextView view, String typefacePath) {
		view.setTypeface(FontCache.getTypeface(typefacePath, context));
		// The OR keeps the view's existing paint flags.
		view.setPaintFlags(view.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	public static Typeface getFont(Context context, String typefacePath) {
		return FontCache.getTypeface(typefacePath, context);
	}

	static class FontCache {
		/**
		 * Hashtable is synchronized, so lookups from several threads do not corrupt the map.
		 */
		private static Hashtable<String, Typeface> fontCache = new Hashtable<>();

		public static Typeface getTypeface(String fontPath, Context context) {
			Typeface typeface = fontCache.get(fontPath);

			if (typeface == null) {
				try {
					typeface = Typeface.createFromAsset(context.getAssets(), fontPath);
				} catch (Exception e) {
					// A failed load returns null and is not cached, so the next call for that path
					// tries again.
					return null;
				}

				fontCache.put(fontPath, typeface);
			}

			return typeface;
		}
	}
}
