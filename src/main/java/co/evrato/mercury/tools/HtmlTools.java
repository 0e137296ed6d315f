package co.evrato.mercury.tools;

import android.net.Uri;

public class HtmlTools {

	public static String decodeUrl(String url) {
		// Null gives an empty string. The value is percent-decoded first, then "&amp;" becomes
		// "&".
		return url != null ? Uri.decode(url).replace("&amp;", "&") : "";
	}
}
