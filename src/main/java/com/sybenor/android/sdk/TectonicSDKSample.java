/*
 * Extends TectonicSDK with two remote calls, vote and login, each of which builds a JSON argument
 * object and hands it, with the caller's callback, to the inherited exec. getInstance lazily fills
 * the inherited shared instance field with this subclass.
 */
package com.sybenor.android.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK Interface
 */
public class TectonicSDKSample extends TectonicSDK {
    private transient static String TAG = TectonicSDKSample.class.getSimpleName();

    public TectonicSDKSample(Context context) {
        // Only the application context reaches the SDK, so the Context that is passed in is never
        // held.
        super(context.getApplicationContext());
    }

    public static TectonicSDKSample getInstance(Context context) {
        // The instance is created once on first use; later calls ignore their context argument.
        if (instance == null) {
            instance = new TectonicSDKSample(context);
        }
        return (TectonicSDKSample) instance;
    }

    public void vote(String contestantID, int votes, Callback<JSONObject> callback){
        try {
            JSONObject arg = new JSONObject();
            arg.put("contestantId", contestantID);
            arg.put("votes", votes);
            // For example, vote("c7", 3, cb) sends the method name "vote" with
            // {"contestantId":"c7","votes":3}.
            exec("vote", arg, callback);
        } catch (JSONException e) {
            // Failures while building the argument go to the callback rather than being thrown to
            // the caller.
            callback.error(e);
        }

    }

    public void login(Callback<JSONObject> callback){
        try {
            exec("login", new JSONObject(), callback);
        } catch (Exception e) {
            callback.error(e);
        }

    }
}
