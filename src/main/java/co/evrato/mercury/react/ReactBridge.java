/*
 * Exposes a React Native module through which the JS layer reports user actions (votes, scores,
 * links, sounds, stored values) to native code, and through which native code pushes events back
 * to JS. Each JS-callable method reads a ReadableMap whose "is_live" flag, optional "is_vote" flag
 * and "payload" array pick the target screen and carry the arguments, then usually forwards to the
 * Delegate given at construction. The Delegate maps those flags to a detail fragment, and its
 * default getElement and getEvent read from that fragment. The send methods go the other way,
 * emitting JSON strings named in Events through the device event emitter.
 */
package co.evrato.mercury.react;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;

import co.evrato.mercury.MLog;
import co.evrato.mercury.react.ui.BaseReactFragment;
import co.evrato.mercury.react.ui.elements.LiveGameFragment;
import co.evrato.mercury.react.ui.elements.LiveGameResultsFragment;
import co.evrato.mercury.tools.HttpTools;
import co.evrato.mercury.tools.PrefsTools;
import co.evrato.mercury.tools.UrlTools;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonObject;

import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONObject;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.Prediction;
import uk.co.evrato.lvis.model.elements.RegularPoll;
import uk.co.evrato.lvis.model.elements.Trivia;
import uk.co.evrato.lvis.model.elements.base.Element;

public class ReactBridge extends ReactContextBaseJavaModule {

    private static final String TAG = ReactBridge.class.getSimpleName();

    /**
     * Set once by the constructor; most JS-callable methods forward to it or use it to look up the
     * current fragment or element.
     */
    private Delegate delegate;

    public ReactBridge(ReactApplicationContext reactContext, Delegate delegate) {
        super(reactContext);

        this.delegate = delegate;
    }

    @Override
    public String getName() {
        // JS finds this module among the native modules by this name, so changing it breaks every
        // call from the JS side.
        return "ReactBridge";
    }

    @ReactMethod
    public void onJsRendered(final ReadableMap params) {
        final boolean isLive = params.getBoolean("is_live");
        final boolean isVote = params.hasKey("is_vote") && params.getBoolean("is_vote");

        // getCurrentActivity can return null when no activity is current; it is passed to the
        // delegate as it is.
        final Activity activity = getCurrentActivity();

        MLog.d(TAG, "onJsRendered isLive=" + isLive);

        if (delegate.getDetailFragment(activity, isLive, isVote) != null) {
            delegate.onBaseJsRendered(activity, isLive, isVote);

            BaseReactFragment fragment = delegate.getDetailFragment(activity, isLive, isVote);

            if (fragment.isAdded()) {
                fragment.onJsRendered();
            }
        }
    }

    @ReactMethod
    public void onVote(final ReadableMap params) {
        final Activity activity = getCurrentActivity();

        boolean isLive = params.getBoolean("is_live");
        boolean isVote = params.hasKey("is_vote") && params.getBoolean("is_vote");
        int optionIndex = params.getArray("payload").getInt(0);
        int optionVote = params.getArray("payload").size() > 1 ? params.getArray("payload").getInt(1) : 1;

        MLog.d(TAG, "onVote optionIndex=" + optionIndex + " optionVote=" + optionVote + " isLive=" + isLive);

        if (delegate.getElement(activity, isLive, isVote) != null) {
            Element element = delegate.getElement(activity, isLive, isVote);

            if (element instanceof RegularPoll) {
                ((RegularPoll) element).vote(new int[]{optionIndex}, new int[]{optionVote});
            } else if (element instanceof Prediction) {
                ((Prediction) element).vote(new int[]{optionIndex}, new int[]{optionVote});
            } else if (element instanceof Trivia) {
                ((Trivia) element).vote(new int[]{optionIndex}, new int[]{optionVote});
            }
        }
    }

    @ReactMethod
    public void onMultivote(final ReadableMap params) {
        final Activity activity = getCurrentActivity();

        boolean isLive = params.getBoolean("is_live");
        boolean isVote = params.hasKey("is_vote") && params.getBoolean("is_vote");
        ReadableArray optionIndexes = params.getArray("payload").getArray(0);
        ReadableArray optionVotes = params.getArray("payload").getArray(1);

        MLog.d(TAG, "onMultivote optionIndexes=" + optionIndexes + " optionVotes=" + optionVotes + " isLive=" + isLive);

        int[] indexes = new int[optionIndexes.size()];
        int[] votes = new int[optionVotes.size()];

        for (int i = 0; i < optionIndexes.size(); i++) {
            indexes[i] = optionIndexes.getInt(i);
        }

        for (int i = 0; i < optionVotes.size(); i++) {
            votes[i] = optionVotes.getInt(i);
        }

        if (delegate.getElement(activity, isLive, isVote) != null) {
            Element element = delegate.getElement(activity, isLive, isVote);

            if (element instanceof RegularPoll) {
                ((RegularPoll) element).vote(indexes, votes);
            }
        }
    }

    @ReactMethod
    public void onProfileRedirect(final ReadableMap params) {
        MLog.d(TAG, "onProfileRedirect");

        delegate.onProfileRedirect(getCurrentActivity());
    }

    @ReactMethod
    public void onScoreIncrease(final ReadableMap params) {
        final boolean isLive = params.getBoolean("is_live");
        final boolean isVote = params.hasKey("is_vote") && params.getBoolean("is_vote");

        int score = 0;

        // Any exception while reading the score, such as an empty or absent payload, leaves the
        // score at 0, and the delegate is still called.
        try {
            score = params.getArray("payload").getInt(0);
        } catch (Exception e) {
            MLog.d(TAG, "onScoreIncrease score is empty -> 0");
        }

        MLog.d(TAG, "onScoreIncrease score=" + score + " isLive=" + isLive);

        delegate.onScoreIncrease(getCurrentActivity(), isLive, isVote, score);
    }

    @ReactMethod
    public void onInteractionIncrease(final ReadableMap params) {
        final boolean isLive = params.getBoolean("is_live");

        MLog.d(TAG, "onInteractionIncrease isLive=" + isLive);

        // Interactions count only for live screens; calls with is_live false are logged and go no
        // further.
        if (isLive) {
            delegate.onInteractionIncrease(getCurrentActivity());
        }
    }

    @ReactMethod
    public void onOpenVideoByUrl(final ReadableMap params) {
        String url = params.getArray("payload").getString(0);

        MLog.d(TAG, "onOpenVideoByUrl url=" + url);

        delegate.onOpenVideoByUrl(getCurrentActivity(), url);
    }

    @ReactMethod
    public void onPlaySound(final ReadableMap params) {
        final String url = params.getArray("payload").getString(0);
        final Activity activity = getCurrentActivity();

        MLog.d(TAG, "onPlaySound url=" + url);

        if (!TextUtils.isEmpty(url) && activity != null) {
            HttpTools.downloadAndCache(getCurrentActivity(), UrlTools.fixUrl(url), ".mp3", new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    if (data != null) {
                        String filePath = (String) data;

                        final MediaPlayer mediaPlayer = new MediaPlayer();
                        try {
                            // The stream type is set while the player is still idle, before the
                            // data source and prepare.
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            mediaPlayer.setDataSource(filePath);

                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // Releases the player once the sound finishes.
                                    mediaPlayer.release();
                                }
                            });

                            // prepare() blocks until the cached file is ready, and start() must
                            // come after it. Any failure from setDataSource on is printed, and
                            // that sound is skipped and its player released.
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            mediaPlayer.release();
                        }
                    }
                }
            });
        }
    }

    @ReactMethod
    public void onGalleryImageClicked(final ReadableMap params) {
        String title = params.getArray("payload").getString(0);
        int index = params.getArray("payload").getInt(1);

        MLog.d(TAG, "onGalleryImageClicked title=" + title + " imageNumber=" + index);
    }

    @ReactMethod
    public void onGalleryCaptionsShown(final ReadableMap params) {
        String title = params.getArray("payload").getString(0);

        MLog.d(TAG, "onGalleryCaptionsShown title=" + title);
    }

    @ReactMethod
    public void onShare(final ReadableMap params) {
        boolean isLive = params.getBoolean("is_live");
        boolean isVote = params.hasKey("is_vote") && params.getBoolean("is_vote");

        MLog.d(TAG, "onShare isLive=" + isLive);

        delegate.onShare(getCurrentActivity(), isLive, isVote);
    }

    @ReactMethod
    public void onShowTip(final ReadableMap params) {
        MLog.d(TAG, "onShowTip params: " + params);

        String tipId = params.getArray("payload").getString(0);
        Set<String> tipsSet = PrefsTools.readSet(Constants.KEY_SHOWN_TIPS);
        tipsSet.add(tipId);

        PrefsTools.writeSet(Constants.KEY_SHOWN_TIPS, tipsSet);

        MLog.d(TAG, "onShowTip tip: " + tipId);
    }

    @ReactMethod
    public void onScroll(final ReadableMap params) {
        MLog.d(TAG, "onScroll params=" + params);

        ReadableMap contentOffset = params.getArray("payload").getMap(0).getMap("contentOffset");

        double positionY = contentOffset.getDouble("y");
        delegate.onScroll(getCurrentActivity(), positionY);
    }

    @ReactMethod
    public void onOpenUri(final ReadableMap params) {
        MLog.d(TAG, "onOpenUri params: " + params);

        String uriPath = params.getArray("payload").getString(0);
        delegate.onOpenUri(getCurrentActivity(), uriPath);
    }

    @ReactMethod
    public void onSessionExpired(final ReadableMap params) {
        MLog.d(TAG, "onSessionExpired params: " + params);
        delegate.onSessionExpired(getCurrentActivity());
    }

    @ReactMethod
    public void onOpenUrl(final ReadableMap params) {
        MLog.d(TAG, "onOpenUrl params: " + params);

        String linkType = params.getArray("payload").getMap(0).getString("type");
        String url = params.getArray("payload").getMap(0).getString("url");

        delegate.onOpenUrl(getCurrentActivity(), url, "internal".equals(linkType));
    }

    @ReactMethod
    public void getByKey(final ReadableMap params) {
        MLog.d(TAG, "getByKey params: " + params);
        Activity activity = getCurrentActivity();

        boolean isLive = params.getBoolean("is_live");
        boolean isVote = params.hasKey("is_vote") && params.getBoolean("is_vote");

        if (delegate.getElement(activity, isLive, isVote) != null) {
            String key = params.getArray("payload").getString(0);
            String json = PrefsTools.readString(key);

            if (json != null) {
                // The stored value is put in as a string, so JS receives it escaped inside the
                // reply and has to parse it again.
                JSONObject result = new JSONObject();
                try {
                    result.put("json", json);
                    result.put("key", key);
                } catch (Exception e) {
                    // If a put fails, the partly filled object is still sent below.
                    MLog.d(TAG, "getByKey Exception: " + e.toString());
                }

                BaseReactFragment fragment = delegate.getDetailFragment(getCurrentActivity(), isLive, isVote);
                if (fragment instanceof LiveGameFragment) {
                    ((LiveGameFragment) fragment).sendData(Events.GET_BY_KEY, result.toString());
                } else if (fragment instanceof LiveGameResultsFragment) {
                    ((LiveGameResultsFragment) fragment).sendData(Events.GET_BY_KEY, result.toString());
                }
            }
        }
    }

    @ReactMethod
    public void saveByKey(final ReadableMap params) {
        MLog.d(TAG, "saveByKey params: " + params);
        Activity activity = getCurrentActivity();

        boolean isLive = params.getBoolean("is_live");
        boolean isVote = params.hasKey("is_vote") && params.getBoolean("is_vote");

        if (delegate.getElement(activity, isLive, isVote) != null) {
            String json = params.getArray("payload").getMap(0).getString("json");
            PrefsTools.writeString(params.getArray("payload").getMap(0).getString("key"), json);
        }
    }

    @ReactMethod
    public void onReactAction(final ReadableMap params) {
        boolean isLive = params.getBoolean("is_live");
        boolean isVote = params.hasKey("is_vote") && params.getBoolean("is_vote");

        ReadableArray array = params.getArray("payload");
        String action = array.getString(0);
        String additionalData = null;

        if (array.size() > 1) {
            additionalData = array.getString(1);
        }

        MLog.d(TAG, "onReactAction action=" + action);
        MLog.d(TAG, "onReactAction additionalData=" + additionalData);

        delegate.onReactAction(getCurrentActivity(), isLive, isVote, action, additionalData);
    }

    @ReactMethod
    public void onAnalyticAction(final ReadableMap params) {
        MLog.d(TAG, "onAnalyticAction params: " + params);

        String category = params.getArray("payload").getMap(0).getString("category");
        String action = params.getArray("payload").getMap(0).getString("action");
        String label = params.getArray("payload").getMap(0).getString("label");
        int value = params.getArray("payload").getMap(0).getInt("value");

        delegate.onAnalyticAction(getCurrentActivity(), category, action, label, value);
    }

    @ReactMethod
    public void onSaveRegistrationTicket(final ReadableMap params) {
        MLog.d(TAG, "onSaveRegistrationTicket params: " + params);

        Activity activity = getCurrentActivity();
        String registrationTicket = params.getArray("payload").getString(0);

        delegate.onSaveRegistrationTicket(activity, registrationTicket);
    }

    @ReactMethod
    public void onStartVoting(final ReadableMap params) {
        MLog.d(TAG, "onStartVoting params: " + params);

        Activity activity = getCurrentActivity();
        delegate.onStartVoting(activity);
    }

    /**
     * Emits TOGGLE_LIKE with the live flag. Gson stores the null payload as JsonNull, so for a
     * live screen the body is {"is_live":true,"payload":null}.
     */
    public void sendToggleLike(boolean isLive) {
        if (getReactApplicationContext() != null) {
            JsonObject data = new JsonObject();
            data.addProperty("is_live", isLive);
            data.add("payload", null);

            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(Events.TOGGLE_LIKE, data.toString());
        }
    }

    /**
     * Emits ACTIVE_SCREEN_CHANGED with the screen name as payload; for screen "home" the body is
     * {"payload":"home"}.
     */
    public void sendActiveScreenChanged(final String screen) {
        if (getReactApplicationContext() != null) {
            JsonObject data = new JsonObject();
            data.addProperty("payload", screen);

            MLog.d(TAG, "sendActiveScreenChanged screen=" + screen);

            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(Events.ACTIVE_SCREEN_CHANGED, data.toString());
        }
    }

    public void sendOrientationChanged(final String orientation) {
        // Unlike the other senders, this also requires an active Catalyst instance, so an
        // orientation change arriving while the JS runtime is not running is dropped before
        // getJSModule is reached.
        if (getReactApplicationContext() != null && getReactApplicationContext().hasActiveCatalystInstance()) {
            JsonObject data = new JsonObject();
            data.addProperty("payload", orientation);

            MLog.d(TAG, "sendOrientationChanged screen=" + orientation);

            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(Events.ORIENTATION_CHANGED, data.toString());
        }
    }

    /**
     * Emits SSTO_WILL_SHOW with an empty object, so the body is {}.
     */
    public void sendSSTOWillShow() {
        if (getReactApplicationContext() != null) {
            JsonObject data = new JsonObject();

            MLog.d(TAG, "sendSSTOWillShow");

            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(Events.SSTO_WILL_SHOW, data.toString());
        }
    }

    /**
     * Emits UPDATE_SESSION_TOKEN with the token as payload; unlike its neighbours it writes
     * nothing to the log.
     */
    public void sendSessionToken(final String token) {
        if (getReactApplicationContext() != null) {
            JsonObject data = new JsonObject();
            data.addProperty("payload", token);

            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(Events.UPDATE_SESSION_TOKEN, data.toString());
        }
    }

    /**
     * Sends an empty body, {}, so JS tells this event apart from VIEW_WILL_DISAPPEAR only by its
     * name.
     */
    public void sendViewWillAppear() {
        if (getReactApplicationContext() != null) {
            JsonObject data = new JsonObject();

            MLog.d(TAG, "sendViewWillAppear");

            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(Events.VIEW_WILL_APPEAR, data.toString());
        }
    }

    /**
     * Sends an empty body, {}, the closing pair of sendViewWillAppear.
     */
    public void sendViewWillDisappear() {
        if (getReactApplicationContext() != null) {
            JsonObject data = new JsonObject();

            MLog.d(TAG, "sendViewWillDisappear");

            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(Events.VIEW_WILL_DISAPPEAR, data.toString());
        }
    }

    /**
     * Emits LOGIN_SUCCESSFUL with is_vote set and a null payload, giving
     * {"is_vote":true,"payload":null}.
     */
    public void sendLoginSuccess() {
        if (getReactApplicationContext() != null) {
            JsonObject data = new JsonObject();
            data.addProperty("is_vote", true);
            data.add("payload", null);

            MLog.d(TAG, "sendLoginSuccess");

            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(Events.LOGIN_SUCCESSFUL, data.toString());
        }
    }

    /**
     * Event names shared with the JS side. The send methods emit several of them through the
     * device event emitter, and GET_BY_KEY is passed to a fragment's sendData, so a changed string
     * must be changed on both sides.
     */
    public static class Events {

        public static final String VOTED = "voted";
        public static final String RESULTS = "results";
        public static final String RESULTS_PER_SOURCE = "results-per-source";
        public static final String REVEALED = "revealed";
        public static final String STOPPED = "stopped";

        public static final String DURATION = "duration";

        public static final String TOGGLE_LIKE = "toggle-like";

        public static final String ACTIVE_SCREEN_CHANGED = "active-screen-changed";
        public static final String UPDATE_SESSION_TOKEN = "update-session-token";
        public static final String VIEW_WILL_APPEAR = "view-will-appear";
        public static final String VIEW_WILL_DISAPPEAR = "view-will-disappear";
        public static final String ORIENTATION_CHANGED = "orientation-changed";
        public static final String SSTO_WILL_SHOW = "ssto-will-show";
        public static final String GET_BY_KEY = "get-by-key";
        public static final String LOGIN_SUCCESSFUL = "login-successful";
    }

    /**
     * Host-side callbacks for the bridge. Only getDetailFragment must be implemented: it maps the
     * live and vote flags to the fragment for that screen, or null when there is none, which
     * onJsRendered checks for. Every other callback does nothing unless overridden.
     */
    public static abstract class Delegate {

        public abstract BaseReactFragment getDetailFragment(Activity activity, boolean isLive, boolean isVote);

        public void onBaseJsRendered(Activity activity, boolean isLive, boolean isVote) {
        }

        /**
         * Expects getDetailFragment to return a fragment for these flags and returns that
         * fragment's element; the bridge methods treat a null element as nothing to act on.
         */
        public Element getElement(Activity activity, boolean isLive, boolean isVote) {
            return getDetailFragment(activity, isLive, isVote).getElement();
        }

        /**
         * Same fragment lookup, returning the fragment's event.
         */
        public Event getEvent(Activity activity, boolean isLive, boolean isVote) {
            return getDetailFragment(activity, isLive, isVote).getEvent();
        }

        public void onProfileRedirect(Activity activity) {
        }

        public void onScoreIncrease(Activity activity, boolean isLive, boolean isVote, int score) {
        }

        public void onInteractionIncrease(Activity activity) {
        }

        public void onOpenVideoByUrl(Activity activity, String url) {
        }

        public void onShare(Activity activity, boolean isLive, boolean isVote) {
        }

        public void onScroll(Activity activity, double dy) {
        }

        public void onOpenUrl(Activity activity, String url, boolean internal) {
        }

        public void onOpenUri(Activity activity, String uri) {
        }

        public void onSessionExpired(Activity activity) {
        }

        public void onReactAction(Activity activity, boolean isLive, boolean isVote, String action, String additionalData) {
        }

        public void onAnalyticAction(Activity activity, String category, String action, String label, int value) {
        }

        public void onSaveRegistrationTicket(Activity activity, String ticket) {
        }

        public void onStartVoting(Activity activity) {
        }
    }

}
