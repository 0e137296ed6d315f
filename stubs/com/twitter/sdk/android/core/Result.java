package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's result.
 */
public class Result<T> {
    /**
     * Unlike Twitter Kit's Result, this carries no HTTP response.
     */
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
