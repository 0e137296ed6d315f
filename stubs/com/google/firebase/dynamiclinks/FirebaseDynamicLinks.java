package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Dynamic Links. The link that opened the app is the launching intent's data:
 * a short link made here resolves to its long link, a link with a "link" parameter to that
 * parameter, and any other link to itself.
 */
public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();
    static final Map<Uri, Uri> shortLinks = new HashMap<>();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    /**
     * Unlike the library, which resolves links through Firebase, this stub reads only the intent's
     * data; a null intent or data gives a null result.
     */
    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data == null)
            return Task.forResult(null);
        Uri link = shortLinks.get(data);
        if (link == null)
            link = data.getQueryParameter("link") != null ? Uri.parse(data.getQueryParameter("link")) : data;
        return Task.forResult(new PendingDynamicLinkData(link));
    }

    public DynamicLink.Builder createDynamicLink() {
        return new DynamicLink.Builder();
    }
}
