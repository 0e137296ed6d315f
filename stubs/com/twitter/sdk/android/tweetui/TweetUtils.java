package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterApi;
import com.twitter.sdk.android.core.models.Tweet;

/**
 * Stand-in for Twitter Kit's tweet loading: the tweet comes from the Twitter API
 * (statuses/show.json).
 */
public final class TweetUtils {

    private TweetUtils() {
    }

    public static void loadTweet(long tweetId, Callback<Tweet> callback) {
        TwitterApi.get("statuses/show.json?id=" + tweetId, null, Tweet.class, callback);
    }
}
