package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase Dynamic Links' link builder. A short link is the link domain with a code
 * made from the long link; FirebaseDynamicLinks resolves it back in the same process.
 */
public class DynamicLink {

    public static class Builder {
        private Uri link;
        private String domain;

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        /**
         * Ignored here, so the link carries no preview tags.
         */
        public Builder setSocialMetaTagParameters(SocialMetaTagParameters parameters) {
            return this;
        }

        public Builder setDynamicLinkDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            return this;
        }

        public Builder setIosParameters(IosParameters parameters) {
            return this;
        }

        public Task<ShortDynamicLink> buildShortDynamicLink() {
            if (link == null || domain == null)
                return Task.forException(new IllegalArgumentException("A link and a link domain are needed"));
            // Firebase's server makes the real short link; here the path is the long link's hash,
            // made non-negative and written in base 36 (a hash of 35 gives "z"), and it resolves
            // only within this process.
            Uri shortLink = Uri.parse("https://" + domain + "/" + Integer.toString(link.toString().hashCode() & 0x7fffffff, 36));
            synchronized (FirebaseDynamicLinks.shortLinks) {
                FirebaseDynamicLinks.shortLinks.put(shortLink, link);
            }
            return Task.forResult(new ShortDynamicLink(shortLink));
        }
    }

    public static class SocialMetaTagParameters {
        public static class Builder {
            public Builder setTitle(String title) {
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters();
            }
        }
    }

    public static class AndroidParameters {
        public static class Builder {
            public AndroidParameters build() {
                return new AndroidParameters();
            }
        }
    }

    public static class IosParameters {
        public static class Builder {
            public Builder(String bundleId) {
            }

            public IosParameters build() {
                return new IosParameters();
            }
        }
    }
}
