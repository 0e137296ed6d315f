/*
 * Looks up the thumbnail and author of an Instagram post through the public oEmbed endpoint,
 * caching up to 50 results in memory. It also opens posts in the Instagram app, or in a browser if
 * that fails.
 */
package co.evrato.mercury.tools;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.LruCache;

import co.evrato.mercury.R;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Observer;

public class InstagramTools {

	private static final LruCache<String, String[]> oembedCache = new LruCache<>(50);

	public static void extractPictureUrl(final String statusURL, final Observer observer) {
		// A cache hit answers at once on the caller's thread; a miss answers later from a new
		// thread.
		String[] oembed = oembedCache.get(statusURL);
		if (oembed == null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Stays three nulls if the request or parsing fails. The observer then gets
					// the status URL with a null picture and account, and nothing is cached.
					String[] result = new String[3];
					try {
						String params = "https://api.instagram.com/oembed/?url=" + Uri.encode(statusURL);
						String responseJSON = HttpTools.httpGet(params);
						JsonParser parser = new JsonParser();
						JsonObject responseObj = parser.parse(responseJSON).getAsJsonObject();
						String picUrl = responseObj.get("thumbnail_url").getAsString();
						String account = responseObj.get("author_name").getAsString();
						result = new String[] { statusURL, picUrl, account };
						oembedCache.put(statusURL, result);
					} catch (Exception e) {
						e.printStackTrace();
					}
					observer.update(null, new String[] {
							statusURL,
							result[1],
							result[2]
					});
				}
			}).start();
		} else {
			observer.update(null, oembed);
		}
	}

	public static void openInstagramPost(Activity activity, String url) {
		Uri uri = Uri.parse(url);
		try {
			PackageManager pm = activity.getPackageManager();
			Intent i = pm.getLaunchIntentForPackage("com.instagram.android");
			// getLaunchIntentForPackage returns null when the app is not installed, and the
			// exception that follows falls through to a plain view intent.
			i.setComponent(new ComponentName("com.instagram.android", "com.instagram.android.activity.UrlHandlerActivity"));
			i.setData(uri);
			activity.startActivity(i);
		} catch (Exception e) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		// Runs after either branch, so the slide animation applies to the app and to the browser
		// alike.
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

}
