/*
 * Turns tweet text into clickable links and opens a tweet or a reply, retweet or like intent in
 * whichever app handles the twitter.com URL. Each action builds a URI and starts an ACTION_VIEW
 * intent through IntentUtils.safeStartActivity. A short toast is shown when no activity could be
 * started.
 */
package co.evrato.mercury.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import co.evrato.mercury.R;

import com.twitter.sdk.android.core.IntentUtils;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TweetTools {

    public static void linkifyTweetText(TextView text) {
        // Group 1 captures the name without the leading @ (and, in the next pattern, without the
        // #).
        Pattern twitterMention = Pattern.compile("@([A-Za-z0-9_]+)");
        Pattern twitterHashtag = Pattern.compile("#([A-Za-z0-9_]+)");
        String twitterBaseURL = "http://twitter.com/";
        Linkify.TransformFilter filter = new Linkify.TransformFilter() {
            public String transformUrl(final Matcher match, String url) {
                return match.group(1);
            }
        };

        // Web, email, phone and map links are added first; the mention and hashtag passes then add
        // their own spans on top.
        Linkify.addLinks(text, Linkify.ALL);
        Linkify.addLinks(text, twitterMention, twitterBaseURL, null, filter);
        Linkify.addLinks(text, twitterHashtag, twitterBaseURL + "hashtag/", null, filter);
    }

    private static Uri buildTweetUri(final String screenName, final long tweetId) {
        if (tweetId <= 0) {
            return null;
        }

        final String uriString;
        // With no screen name, the fixed segment twitter_unknown stands in the user position of
        // the path.
        if (TextUtils.isEmpty(screenName)) {
            uriString = String.format(Locale.US, "https://twitter.com/%s/status/%d",
                    "twitter_unknown", tweetId);
        } else {
            uriString = String.format(Locale.US, "https://twitter.com/%s/status/%d",
                    screenName, tweetId);
        }

        return Uri.parse(uriString);
    }

    public static void openTweet(final Activity activity, final Tweet tweet) {
        // Requires tweet.user to be non-null.
        final Uri uri = buildTweetUri(tweet.user.screenName, tweet.id);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!IntentUtils.safeStartActivity(activity, intent)) {
            Toast.makeText(activity, activity.getString(R.string.can_not_open_twitter_uri),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public static void replyTweet(final Activity activity, final Tweet tweet) {
        // Builds the web intent URL for a reply, keyed only by the tweet's numeric id.
        Uri uri = Uri.parse("https://twitter.com/intent/tweet?tweet_id=" + tweet.id);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!IntentUtils.safeStartActivity(activity, intent)) {
            Toast.makeText(activity, activity.getString(R.string.can_not_open_twitter_uri),
                    Toast.LENGTH_SHORT).show();
        }
        // The slide transition is requested even when the start failed and the toast was shown.
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public static void retweetTweet(final Activity activity, final Tweet tweet) {
        Uri uri = Uri.parse("https://twitter.com/intent/retweet?tweet_id=" + tweet.id);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!IntentUtils.safeStartActivity(activity, intent)) {
            Toast.makeText(activity, activity.getString(R.string.can_not_open_twitter_uri),
                    Toast.LENGTH_SHORT).show();
        }
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public static void likeTweet(final Activity activity, final Tweet tweet) {
        Uri uri = Uri.parse("https://twitter.com/intent/like?tweet_id=" + tweet.id);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!IntentUtils.safeStartActivity(activity, intent)) {
            Toast.makeText(activity, activity.getString(R.string.can_not_open_twitter_uri),
                    Toast.LENGTH_SHORT).show();
        }
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
}
