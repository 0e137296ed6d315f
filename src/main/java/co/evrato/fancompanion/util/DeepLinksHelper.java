/*
 * Reads parameters and paths from deep-link URLs by plain string scanning, and wraps Firebase
 * Dynamic Links to receive or create links. Both Firebase calls report back asynchronously through
 * a java.util.Observer, passing null as the Observable and the link Uri, or null, as the argument.
 * receiveDeepLink ties its listeners to the activity. createDeepLink also shows a toast with the
 * error message when building the short link fails.
 */
package co.evrato.fancompanion.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;

import co.evrato.mercury.tools.PopupTools;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.dynamiclinks.ShortDynamicLink;

import java.util.Observer;

public class DeepLinksHelper {

	/**
	 * Matches the first occurrence of param anywhere in the URL, skips it plus one character for
	 * the separator, and reads up to the next '&' or '?' or the end. For "x?a=1&b=2" and "b",
	 * start is 6, end is 8 and the result is "2". If param is absent the result is an empty
	 * string.
	 */
	public static String getUrlParameter(String url, String param){
		String tmp = "";
		if(url.contains(param)){
			int start = url.indexOf(param);
			int end = start + param.length() + 1;
			int i = end;
			for(; i<url.length(); i+=1){
				if(url.charAt(i) =='&' || url.charAt(i) =='?' ){
					break;
				}
			}
			tmp = url.substring(end, i);
		}


		return tmp;
	}

	/**
	 * With an appUri parameter, returns its value. Otherwise returns everything from the first '/'
	 * up to the first '&' or '?', so "app/vote?id=3" gives "/vote".
	 */
	public static String getAppUri(String url) {
		String tmp = "";
		if(url.contains("appUri")){
			tmp = getUrlParameter(url,"appUri");
		} else {
			int start = url.indexOf("/");
			for(int i= start;i<url.length(); i+=1){
				if (url.charAt(i) =='&' || url.charAt(i) =='?' ){
					break;
				} else
					tmp+=url.charAt(i);
			}
		}
		return tmp;
	}

	/**
	 * The observer receives the link carried by the intent, or null when there is none or the
	 * lookup fails. Listeners registered with the activity are removed when it stops.
	 */
	public static void receiveDeepLink(final Activity act, Intent intent, final Observer observer){
		FirebaseAnalytics.getInstance(act);
		FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
				.addOnSuccessListener(act, new OnSuccessListener<PendingDynamicLinkData>() {
					@Override
					public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
						Uri deepLink = null;
						if (pendingDynamicLinkData != null) {
							deepLink = pendingDynamicLinkData.getLink();
						}

						observer.update(null, deepLink);
					}
				})
				.addOnFailureListener(act, new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						observer.update(null, null);
					}
				});
	}

	/**
	 * Builds a short dynamic link to url with a social preview using title and imageUrl. On
	 * success the observer gets the short link; on failure it gets null. This listener is not tied
	 * to the activity.
	 */
	public static void createDeepLink(final Activity act, String title, String imageUrl, String url, final Observer observer){

		FirebaseDynamicLinks.getInstance().createDynamicLink()
				.setLink(Uri.parse(url))
				.setSocialMetaTagParameters(new DynamicLink.SocialMetaTagParameters.Builder()
						.setTitle(title)
						.setImageUrl(Uri.parse(imageUrl))
						.build())
				.setDynamicLinkDomain("your-app-id.app.goo.gl")

				.setAndroidParameters(new DynamicLink.AndroidParameters.Builder()
						.build())
				.setIosParameters(new DynamicLink.IosParameters.Builder("com.example.ios").build())
				.buildShortDynamicLink()
				.addOnCompleteListener(new OnCompleteListener<ShortDynamicLink>() {
					@Override
					public void onComplete(@NonNull Task<ShortDynamicLink> task) {
						if (task.isSuccessful()) {
							Uri shortLink = task.getResult().getShortLink();

							observer.update(null, shortLink);
						} else {
							// A failed task may carry no exception, so the toast is shown only
							// when one is present.
							if (task.getException() != null) {
								PopupTools.showToast(act, task.getException().getMessage());
							}
							observer.update(null, null);
						}
					}
				});
	}

}
