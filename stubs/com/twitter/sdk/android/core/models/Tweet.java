package com.twitter.sdk.android.core.models;

import java.util.List;

/**
 * Stand-in for Twitter Kit's tweet, with the fields the app reads.
 */
public class Tweet {
    /**
     * These fields can be written here, where Twitter Kit's models declare theirs final.
     */
    public long id;
    public String text;
    public User user;
    public Entities extendedEntities;

    public static class Entities {
        public List<Media> media;
    }

    public static class Media {
        public String mediaUrl;
        public VideoInfo videoInfo;
    }

    public static class VideoInfo {
        public List<Variant> variants;
    }

    public static class Variant {
        public String url;
    }
}
