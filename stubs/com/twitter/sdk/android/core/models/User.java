package com.twitter.sdk.android.core.models;

/**
 * Stand-in for Twitter Kit's user.
 */
public class User {
    /**
     * These fields can be written here, unlike Twitter Kit's final ones.
     */
    public long id;
    public String name;
    public String screenName;
    public String profileImageUrl;

    public long getId() {
        return id;
    }
}
