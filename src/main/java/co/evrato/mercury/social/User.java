/*
 * Process-wide Facebook and Twitter login state, reached through getCurrentUser. A login starts
 * with facebookLogin or twitterLogin. The host activity must pass its results to onActivityResult,
 * and the SDK callbacks then notify the single observer set by addObserver with no argument.
 * Authorisation comes from each SDK's current token or session, and isAuthorised, logOut and
 * getProfile check Facebook before Twitter. getProfile reports an array of id, name and picture
 * URL, or null, to the observer passed in.
 */
package co.evrato.mercury.social;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import co.evrato.mercury.R;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Arrays;
import java.util.Observer;

public class User {
    private static final String TAG = User.class.getSimpleName();
    /**
     * Created lazily on first request and never reset, so every caller shares one instance and its
     * cached Twitter user.
     */
    private static User currentUser;
    /**
     * Holds one listener, and addObserver replaces any earlier one. Login callbacks and logOut
     * call it without a null check, so it has to be set before them.
     */
    private Observer observer;
    private CallbackManager callbackManager;
    private TwitterAuthClient twitterAuthClient;
    private com.twitter.sdk.android.core.models.User twitterUser;

    private User() {
    }

    public static User getCurrentUser() {
        if (currentUser == null) {
            currentUser = new User();
        }
        return currentUser;
    }

    public void addObserver(Observer observer) {
        this.observer = observer;
    }

    /**
     * The SDK login callbacks only fire if results are forwarded here. Each client exists only
     * after its login method has run once.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (twitterAuthClient != null) {
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean isAuthorised() {
        return isFacebookAuthorised() || isTwitterAuthorised();
    }

    /**
     * Logs out Facebook if it has a token, otherwise Twitter. The observer is notified in every
     * case, even when neither was logged in.
     */
    public void logOut() {
        if (isFacebookAuthorised()) {
            facebookLogout();
        } else if (isTwitterAuthorised()) {
            twitterLogout();
        }
        observer.update(null, null);
    }

    /**
     * Facebook answers at once from the SDK profile, which may be null. Twitter may answer later
     * from a network callback. With neither provider, null is reported at once.
     */
    public void getProfile(Observer observer) {
        if (isFacebookAuthorised()) {
            observer.update(null, getFacebookProfile());
        } else if (isTwitterAuthorised()) {
            loadTwitterProfile(observer);
        } else {
            observer.update(null, null);
        }
    }

    // FACEBOOK
    public void facebookLogin(final Activity activity) {
        Log.d(TAG, "facebookLogin");
        // The callback is registered only once, so the error toast keeps using the activity from
        // the first call.
        if (callbackManager == null) {
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            Log.d(TAG, "facebookLogin onSuccess");
                            onFacebookLoginSuccess(loginResult);
                        }

                        @Override
                        public void onCancel() {
                            Log.e(TAG, "facebookLogin onCancel");
                        }

                        @Override
                        public void onError(FacebookException exception) {
                            Log.e(TAG, "facebookLogin onError error=" +
                                    exception.getMessage());
                            Toast.makeText(
                                    activity,
                                    activity.getString(R.string.failed_to_sign_in_with_facebook),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
        }
        LoginManager.getInstance().logInWithReadPermissions(
                activity,
                Arrays.asList("public_profile, user_friends"));
    }

    private void onFacebookLoginSuccess(LoginResult loginResult) {
        // If a profile is already loaded, the observer is told at once. Otherwise it is told after
        // a one-second pause on a new thread, so that call runs off the main thread.
        if (Profile.getCurrentProfile() != null) {
            observer.update(null, null);
        } else {
            // the profile may not be loaded yet, so notify a little later
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    observer.update(null, null);
                }
            }).start();
        }
    }

    private void facebookLogout() {
        Log.d(TAG, "facebookLogout");
        LoginManager.getInstance().logOut();
    }

    public boolean isFacebookAuthorised() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    private String[] getFacebookProfile() {
        // The picture URL is requested at 300 by 300 pixels. Index 0 holds the id, 1 the name and
        // 2 the picture URL, the same layout the Twitter branch uses.
        return Profile.getCurrentProfile() != null ?
                new String[] {
                        Profile.getCurrentProfile().getId(),
                        Profile.getCurrentProfile().getName(),
                        Profile.getCurrentProfile().getProfilePictureUri(300, 300).toString()
                } :
                null;
    }

    // TWITTER
    public void twitterLogin(final Activity activity) {
        Log.d(TAG, "twitterLogin");
        // The client is reused across logins, and onActivityResult forwards to it only once it
        // exists.
        if (twitterAuthClient == null) {
            twitterAuthClient = new TwitterAuthClient();
        }

        twitterAuthClient.authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Log.d(TAG, "twitterLogin success");
                // Success only notifies; the Twitter profile is fetched later through getProfile.
                observer.update(null, null);
            }

            @Override
            public void failure(TwitterException exception) {
                Log.e(TAG, "twitterLogin failure error=" +
                        exception.getMessage());
                Toast.makeText(
                        activity,
                        activity.getString(R.string.failed_to_sign_in_with_twitter),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    private void twitterLogout() {
        Log.d(TAG, "twitterLogout");
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
        // Dropping the cached user makes the next profile request fetch it again.
        twitterUser = null;
    }

    public boolean isTwitterAuthorised() {
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        // A session without an auth token counts as logged out.
        return session != null && session.getAuthToken() != null;
    }

    /**
     * The parameter shadows the field, so results go to the caller's observer, not the one set by
     * addObserver.
     */
    private void loadTwitterProfile(final Observer observer) {
        // The cached user is used when present, so only the first request after a login or logout
        // goes to the network.
        if (twitterUser != null) {
            observer.update(null, new String[] {
                    String.valueOf(twitterUser.id),
                    twitterUser.name,
                    twitterUser.profileImageUrl.replace("_normal", "")
            });
        } else {
            TwitterCore.getInstance().getApiClient(
                    TwitterCore.getInstance().getSessionManager().getActiveSession())
                    .getAccountService()
                    .verifyCredentials(false, true, false)
                    .enqueue(new Callback<com.twitter.sdk.android.core.models.User>() {
                        @Override
                        public void success(Result<com.twitter.sdk.android.core.models.User> userResult) {
                            // Cached here for later profile calls and for getCachedTwitterUser.
                            twitterUser = userResult.data;
                            observer.update(null, new String[] {
                                    String.valueOf(twitterUser.id),
                                    twitterUser.name,
                                    twitterUser.profileImageUrl.replace("_normal", "")
                            });
                        }

                        @Override
                        public void failure(TwitterException exception) {
                            // A failed request reports null, the same as not being logged in.
                            observer.update(null, null);
                        }
                    });
        }
    }

    /**
     * Null until a Twitter profile load succeeds, and null again after a Twitter logout.
     */
    public com.twitter.sdk.android.core.models.User getCachedTwitterUser() {
        return twitterUser;
    }

}
