/*
 * Sends app requests to TecService as Intents started with startService, each carrying a method id
 * that the pending callback is filed under. Results arrive on the EventBus as JsonResultEvent and
 * are matched by that id; each matching callback fires once and is then removed. Connection state
 * lives only in the sticky TectonicConnectionEvent, which connect, disconnect and isConnected all
 * read or replace. An error judged to be an SDK error triggers a disconnect and a reconnect ten
 * seconds later, after which a one-shot reconnectCallback can replay a deferred call.
 * VarUpdateEvent payloads are fanned out to listeners whose patterns match the updated keys.
 */
package com.sybenor.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import com.sybenor.android.sdk.event.JsonResultEvent;
import com.sybenor.android.sdk.event.TectonicConnectionEvent;
import com.sybenor.android.sdk.event.VarUpdateEvent;
import com.sybenor.android.sdk.utils.EventLogger;
import com.sybenor.android.sdk.utils.GenUtils;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class TectonicSDK {
    private static String TAG = "TectonicSDK";

    /** Activate debug mode */
    public static boolean DEBUG = false;

    /** Log javascript console output to logcat */
    public static boolean JS_TO_LOGCAT = DEBUG;

    public static String FORCE_JS_VERSION = null;

    public static String VERSION_NAME = "2.3.9";

    /**
     * Manifest meta-data key read by getServiceID(Context) when no id has been set with
     * setServiceID.
     */
    private static final String META_ID = "com.sybenor.serviceID";
    public static final String FN_BUY = "buy";
    public static final String FN_BUY_OPTIONS = "getBuyOptions";
    public static final String FN_VOTE = "vote";
    public static final String FN_LOGIN = "login";
    public static final String FN_QUESTION = "question";
    public static final String FN_SEND_Q = "sendQuestion";
    public static final String FN_CLAIM_CREDITS = "claimSponsorCredits";
    public static final String FN_VOTE_INSTANT = "voteInstant";
    public static final String FN_SUBMIT_POLL = "submitPoll";
    public static final String FN_POLL_RESULTS = "getLatestPollResults";
    /**
     * Shared singleton slot; TectonicSDKBridge.getInstance fills it and casts it back.
     */
    static TectonicSDK instance;
    protected Context ctx;

    private Intent serviceIntent;
    /**
     * Pending (method id, callback) pairs. The list is created lazily by addCallback, and several
     * entries may share one id, as when connect attaches to an intent that is already in flight.
     */
    private List<Pair<String,Callback<JSONObject>>> callbacks;
    /**
     * Static, so a value set through any instance wins over the manifest for all of them; null
     * means read the manifest.
     */
    private static Integer serviceID;
    public static EventBus eventBus = EventBus.getDefault();
    /**
     * One callback per pattern: putting the same pattern again replaces the earlier callback.
     */
    private Hashtable<String, Callback<JSONObject>> listeners;
    /**
     * One-shot action run by connect's default callback after a successful connect, then cleared.
     * A later setOverrides overwrites one that has not run yet.
     */
    private Runnable reconnectCallback;

    protected TectonicSDK(Context ctx) {
        // Holds the application context, so an Activity passed in is not kept by this long-lived
        // object.
        this.ctx = ctx.getApplicationContext();
    }

    /**
     * An EventBusException from register is logged and ignored, and the connect still runs.
     */
    public void attach(Object listener) {
        try {
            if(!eventBus.isRegistered(listener)) {
                eventBus.register(listener);
            }
        } catch (EventBusException e) {
            if(DEBUG) Log.w(TAG, "Ignoring eventBus exception: " + e.getMessage());
        }


        // connect to SDK
        connect(null);
    }

    public void detach(Object listener) {
        detach(listener, true);
    }

    /**
     * Disconnects before unregistering the listener, so the listener still receives the sticky
     * "Reconnecting" event that disconnect posts.
     */
    public void detach(Object listener, boolean disconnect) {
        if(disconnect) disconnect();
        if(eventBus.isRegistered(listener))
        {
            eventBus.unregister(listener);
        }
    }

    /**
     * The callback is filed under the intent's method id before the service starts, so the result
     * cannot arrive before its callback is in the list.
     */
    public void exec(String fn, JSONObject json, Callback<JSONObject> cb) {
        Intent i = TecService.createIntent(ctx, fn, json);
        addCallback(i.getStringExtra(TecService.ARG_METHOD_ID), cb);
        ctx.startService(i);
    }

    /**
     * Adds a listener for a particular var. This will get triggered when the value for that var
     * changes. To listen to changes on `site` variables, specify a value like this:
     *
     * <p>addListener("site.*", callback)</p>
     *
     * Alternately you can listen for any variable change with "*".
     *
     * @param listenForVar indicates which variable to listen for. Accepts "*" for "all vars" or "foo.*" for anything starting with "foo"
     * @param cb the callback that receives the updated vars
     */
    public void addListener(String listenForVar, Callback<JSONObject> cb) {
        if(DEBUG) Log.d(TAG, "addListener("+listenForVar+")");
        if(listeners == null) listeners = new Hashtable<>();
        listeners.put(listenForVar, cb);
    }

    public void clearListeners() {
        if(DEBUG) Log.d(TAG, "clearListeners()");
        if(listeners != null) listeners.clear();
    }

    public void setServiceID(int newServiceID)
    {
        serviceID = newServiceID;
    }

    public int getServiceID()
    {
        return getServiceID(ctx);
    }

    /**
     * An id from setServiceID takes precedence. Otherwise the manifest meta-data is read: a
     * missing bundle raises NullPointerException and an unknown package raises
     * NameNotFoundException, both turned into IllegalArgumentException below. A bundle without the
     * key gives 0 from Bundle.getInt rather than an error.
     */
    public static int getServiceID(Context context) {
        if(serviceID != null) return serviceID;

        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            int serviceID = aBundle.getInt(META_ID);
            if(DEBUG) Log.d(TAG, "got serviceID: "+serviceID);
            return serviceID;
        }  catch (PackageManager.NameNotFoundException e) {
            if(DEBUG) Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            if(DEBUG) Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        throw new IllegalArgumentException("There was an error retrieving "+META_ID+" from your AndroidManifest.");
    }

    /**
     * Chooses among three paths: reuse a live connection, join a connect already in progress, or
     * start the service.
     */
    private synchronized void connect(Callback<JSONObject> cb) {
        if(DEBUG) Log.i(TAG, "WarmTec,reconnectCallback - " + "connect("+cb+")");

        // With no caller callback, a default is made that runs any pending reconnectCallback on
        // success and posts the failure as a connection event on error.
        if(cb == null) {
            cb = new Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject data) throws Exception {
                    if(DEBUG) Log.d(TAG, "reconnectCallback - " + "Connect succeeded...");
                    if(reconnectCallback != null) {
                        reconnectCallback.run();
                        reconnectCallback = null;
                    }
                }

                @Override
                public void onError(TectonicException error) {
                    EventBus.getDefault().post(new TectonicConnectionEvent(error));
                }
            };
        } else {
            if(DEBUG) Log.d(TAG, "reconnectCallback - " + "no need to create reconnectCallback we have a callback: " + cb);
        }


        // Already connected: fetches fresh vars, hands them to the callback and re-posts the
        // sticky connected event.
        if(isConnected()) {// already connected
            Log.d(TAG, "WarmTec - " + "already connected");

            EventLogger.log("(Service is already connected)");
            final Callback<JSONObject> callback = cb;
            getVars(new Callback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject vars) {
                    callback.succeed(vars);
                    eventBus.postSticky(new TectonicConnectionEvent(vars));
                }

                @Override
                public void onError(TectonicException error) {
                    if(DEBUG) Log.w(TAG, "WarmTec - " + "getVars error", error);
                    callback.error(error);
                }
            });
        }
        else if(TecService.isRunning(ctx) && serviceIntent != null) { // the service is trying to connect - so add callback and continue
            if(DEBUG) Log.d(TAG, "WarmTec - " + "already connecting");
            addCallback(serviceIntent.getStringExtra(TecService.ARG_METHOD_ID), cb);
        }
        else { // start the service from scratch
            if(DEBUG) Log.d(TAG, "WarmTec - " + "connecting");

            // Registers this object so onMessageReceived and onVarUpdate start receiving events;
            // the check keeps it from registering twice.
            if(!eventBus.isRegistered(this)) eventBus.register(this);
            serviceIntent = TecService.createIntent(ctx, getServiceID());
            addCallback(serviceIntent.getStringExtra(TecService.ARG_METHOD_ID), cb);
            ctx.startService(serviceIntent);
        }
    }

    /**
     * Posting a sticky event that carries an error makes isConnected false from then on. Clearing
     * serviceIntent sends the next connect down the start-from-scratch branch.
     */
    protected void disconnect() {
        if(TecService.isRunning(ctx))
        {
            if(DEBUG) Log.i(TAG, "WarmTec - Disconnecting tectonic service");
            try {
                ctx.stopService(serviceIntent);
            } catch (Exception e) {
                if(DEBUG) Log.w(TAG, "stopService issue: "+e.getMessage());
            }
            serviceIntent = null;
            eventBus.postSticky(new TectonicConnectionEvent(new TectonicException("Reconnecting", TectonicException.ERROR_UNKNOWN)));
            eventBus.unregister(this);
        }
        else
        {
            if(DEBUG) {
                Log.d(TAG, "WarmTec - " + "no disconnect needed");
            }
            EventLogger.log("(Service is not running)");
        }
    }

    /**
     * The wait of 1000 * 10 ms = 10 s runs on a new thread so the caller is not blocked. An
     * interruption only cuts the wait short, and connect still runs.
     */
    private void reconnect() {
        disconnect();
        // wait 10 seconds on a background thread before connecting again
        new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {

                    if(DEBUG) Log.d(TAG, "WarmTec - "+"waiting 10s before reconnect");
                    Thread.sleep(1000 *10);

                }
                catch(InterruptedException e) {
                    e.printStackTrace();
                }
                connect(null);
            }
        }).start();
    }

    /**
     * Relies only on the most recent sticky TectonicConnectionEvent; with none posted yet it
     * reports false.
     */
    public boolean isConnected() {
        TectonicConnectionEvent cEvent = eventBus.getStickyEvent(TectonicConnectionEvent.class);
        return (cEvent != null && cEvent.isConnected());
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public synchronized void onMessageReceived(JsonResultEvent ev) {
        if(DEBUG) Log.v(TAG, "onMessageReceived: " + ev);

        try {

            // process error if it exists
            processError(ev);

            if(callbacks != null) {
                boolean found = false;
                // Every entry with a matching id fires, not just the first. With [A:id1, B:id1,
                // C:id2] and an id1 event, A fires and is removed, i-- steps back so B, now at
                // index 0, is examined next and removed, then C is kept.
                for(int i = 0; i < callbacks.size(); ++i) {
                    Pair<String, Callback<JSONObject>> entry = callbacks.get(i);
                    if(entry.first.equals(ev.getMethodID())) {
                        if(DEBUG) Log.d(TAG, "Found callback for method " + ev.getMethodID());
                        found = true;
                        if(ev.isError()) {
                            entry.second.error(ev.getError());
                        } else {
                            entry.second.succeed(ev.getJson());
                        }
                        callbacks.remove(i--);
                    }
                }
                if(!found && DEBUG) Log.w(TAG, "No callback found for method " + ev.getMethodID());
            }

        } catch(Exception e) {
            if(DEBUG) Log.e(TAG, "Error receiving message: " + ev, e);
        }
    }

    private void processError(JsonResultEvent ev) {
       if( ev.isError() ) {
           final TectonicException e = ev.getError();
           final boolean isSdkError = isSDKError(e);

           if(isSdkError) {
               reconnect();
           }
       }
    }

    /**
     * True for codes listed in TectonicException.isSdkError, or for any other error whose message
     * contains "Runtime". getMessage appends the code, so a SYSTEM_ERROR with message "Runtime
     * failure" is tested as "Runtime failure (-1004)" and counts as an SDK error.
     */
    private boolean isSDKError(TectonicException e) {
        boolean is = false;

        if(e.isSdkError()) { // catches defined core SDK errors
            if(DEBUG) Log.d(TAG, "is sdk defined error "+e.getErrorCode());
            is = true;
        } else {

            // let's look at the message if we have a JS runtime error
            String message = e.getMessage();

            if(!GenUtils.isBlank(message) && message.contains("Runtime")) {
                if(DEBUG) Log.d(TAG, "is sdk js runtime error");
                is = true;
            } else {
                if(DEBUG) Log.d(TAG, "not an sdk issue...");
                is = false;
            }
        }

        return is;
    }

    /**
     * A null callback is dropped. The same callback object already pending under any id is
     * ignored, so passing one callback to connect twice cannot make it fire twice.
     */
    private synchronized  void addCallback(String methodID, Callback<JSONObject> callback) {
        if(DEBUG) Log.d(TAG, "reconnectCallback - " + "addCallback(methodID:"+methodID+", callback:"+callback+")");

        if(callback != null) {
            if(callbacks == null)
            {
                callbacks = new Vector<Pair<String, Callback<JSONObject>>>();
            }
            for (int i = 0; i < callbacks.size(); i++) {
                if(callbacks.get(i).second == callback) {
                    if(DEBUG) Log.w(TAG, "Found duplicate callback, ignoring...");
                    return;
                }
            }
            callbacks.add(new Pair<>(methodID, callback));
        }
    }

    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onVarUpdate(VarUpdateEvent e) {
        if( listeners==null ) {
            if(DEBUG) Log.d(TAG, "Ignoring var update - no listeners defined");
        } else {
            // we need to find which listener we're triggering by looping through them all:
            JSONObject variables = e.getJson();

            for(Iterator<String> it = variables.keys(); it.hasNext(); ) {
                // each key is a variable (potentially with dots, representing a hierarchy, e.g.: "site.foo.bar")
                String key = it.next();
                if(DEBUG) Log.v(TAG, "Looking at updatedKey: " + key);

                // now loop through listeners and match the variable
                // Because listeners can match <var>.* we won't hashtable the arrays
                // instead, we will loop through all keys of the listeners
                for(Enumeration<String> listeners = this.listeners.keys(); listeners.hasMoreElements(); ) {
                    // For each key, check the vars and see if they match
                    String listenerKey = listeners.nextElement();
                    if(DEBUG) Log.v(TAG, "Looking at listener key: " + listenerKey);

                    // if we have a matching key (or *) then call the listener
                    if(matches(key, listenerKey)) {
                        if(DEBUG) Log.v(TAG, "Calling listener for key: " + listenerKey);
                        Callback<JSONObject> cb = this.listeners.get(listenerKey);
                        if(cb != null)
                            cb.succeed(variables);
                    }
                }
            }

        }
    }

    public void getVars( Callback<JSONObject> callback) {
        Intent i = TecService.createIntent(ctx);
        addCallback(i.getStringExtra(TecService.ARG_METHOD_ID), callback);
        ctx.startService(i);
    }

    /**
     * Compares dot-separated parts up to the shorter length, where "*" in a part matches any one
     * part. The match fails if the pattern has more parts than the key. "site.foo.bar" matches
     * "site.*" (site = site, * accepts foo, and 2 <= 3 parts). "site" does not match "site.*" (2 >
     * 1). "site.foo" also matches the plain "site", since that pattern has fewer parts.
     */
    static boolean matches(String key, String listenFor) {
        boolean matches = true;

        if(!listenFor.equals("*")) { // wildcard
            String[] keyParts = key.split("[.]");
            String[] listenForParts = listenFor.split("[.]");

            for (int i = 0; i < keyParts.length; i++) {
                String keyPart = keyParts[i];

                if(listenForParts.length <= i) { // no more parts to compare
                    break; // done iterating
                }

                String listenForPart = listenForParts[i];
                if(!keyPart.equals(listenForPart) && !listenForPart.equals("*")) { // if parts don't match then fail
                    return false;
                }
            }

            // all compared parts matched: it is a match unless listenFor has more parts than key
            matches = listenForParts.length <= keyParts.length;
        }



        return matches;
    }

    /**
     * Reads the platform's Settings.Secure.ANDROID_ID for this device.
     */
    static String getAndroidDeviceId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        if(DEBUG) Log.d(TAG, "Using deviceID: " + id);

        return id;
    }

    public static int getApiVersion() {
        return TecService.API_VERSION;
    }


    public void getOverrides( Callback<JSONObject> callback) {
        exec("GetOverrides", null, callback);
    }

    /**
     * A "sid" entry is removed from the caller's json before sending. If it differs from the
     * current id it becomes the new id. When already connected, SetOverrides is deferred until
     * after a reconnect and the method returns. A differing sid while disconnected falls through
     * to the branch below, which also reconnects. A non-integer sid is logged and the overrides
     * are sent as they are.
     */
    public void setOverrides(final JSONObject json, final Callback<JSONObject> callback) {
        if(DEBUG) Log.d(TAG, "reconnectCallback - " + "setOverrides("+json+") with callback: " + callback);
        if(json.has("sid")) {
            try {
                int sid = json.getInt("sid");
                json.remove("sid");

                if(sid != getServiceID()) {
                    if(DEBUG) Log.i(TAG, "reconnectCallback - " + "SIDs are different ("+getServiceID()+"/"+sid+") - creating reconnect callback...");
                    setServiceID(sid);
                    // disconnect and reconnect with new sid:
                    if(isConnected()) {
                        reconnectCallback = new Runnable() {
                            @Override
                            public void run() {
                                if(DEBUG) Log.d(TAG, "reconnectCallback - " + "Calling reconnect(1) callback (overrides)...");
                                exec("SetOverrides", json, callback);
                            }
                        };
                        reconnect();
                        return;
                    }
                } else {
                    if(DEBUG) Log.i(TAG, "reconnectCallback - " + "SIDs are the same (" + getServiceID() + ") - skipping reconnect callback...");
                }
            } catch (JSONException e) {
                if(DEBUG) Log.w(TAG, "reconnectCallback - " + "json Error", e);
            }
        }

        // send the overrides if we're connected, otherwise, reconnect
        if(isConnected()) {
            if(DEBUG) Log.i(TAG, "reconnectCallback - " + "Executing overrides...");
            exec("SetOverrides", json, callback);
        } else {
            if(DEBUG) Log.i(TAG, "reconnectCallback - " + "reconnecting before executing overrides...");
            reconnectCallback = new Runnable() {
                @Override
                public void run() {
                    if(DEBUG) Log.d(TAG, "reconnectCallback - " + "Calling reconnect(2) callback (overrides)...");
                    exec("SetOverrides", json, callback);
                }
            };
            reconnect();
        }
    }

    /**
     * Basic callback to handle basic results and errors. Any exceptions inside onSuccess() will be transparently caught and converted into TectonicExceptions, which then call onError()
     */
    public static abstract class Callback<E> {
        protected abstract void onSuccess(E result) throws Exception;
        protected abstract void onError(TectonicException error);

        /**
         * Any exception thrown from onSuccess becomes an onError call, so callers see one error
         * path.
         */
        public final void succeed(E result) {
            try {
                onSuccess(result);
            } catch (Exception e) {
                onError(TectonicException.create(e));
            }
        }

        /**
         * TectonicException.create passes a TectonicException through unchanged and wraps anything
         * else with ERROR_UNKNOWN.
         */
        public final void error(Exception e) {
            onError(TectonicException.create(e));
        }
    }
}
