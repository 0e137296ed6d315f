package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for Twitter Kit's sign-in. Twitter's sign-in can't be reached from here: it answers
 * with the active session when one is set (only a test's own call sets it), and fails otherwise.
 */
public class TwitterAuthClient {

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (session != null)
            callback.success(new Result<>(session));
        else
            callback.failure(new TwitterException("Twitter sign-in is not available"));
    }

    /**
     * Does nothing here, while Twitter Kit's version passes the sign-in result on to the pending
     * authorize callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
