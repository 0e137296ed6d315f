package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's signed-in session.
 */
public class TwitterSession {
    private final TwitterAuthToken authToken;

    /**
     * Built from a token alone here; Twitter Kit's session is also built with a user id and a user
     * name.
     */
    public TwitterSession(TwitterAuthToken authToken) {
        this.authToken = authToken;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }
}
