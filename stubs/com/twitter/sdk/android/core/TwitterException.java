package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's error.
 */
public class TwitterException extends RuntimeException {
    /**
     * Only this constructor exists here; Twitter Kit's exception also has one that takes a cause.
     */
    public TwitterException(String message) {
        super(message);
    }
}
