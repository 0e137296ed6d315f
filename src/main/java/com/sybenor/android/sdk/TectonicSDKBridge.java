/*
 * Typed entry points for the SDK's remote functions. Each one builds a JSON payload from its
 * arguments and passes it to exec under one of the FN_ names. A JSONException while building is
 * reported through cb.error, and the service is not started. One instance is kept through the
 * shared static slot in TectonicSDK.
 */
package com.sybenor.android.sdk;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TectonicSDKBridge extends TectonicSDK {
    private static String TAG = TectonicSDKBridge.class.getSimpleName();

    public TectonicSDKBridge(Context ctx) {
        super(ctx.getApplicationContext());
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * ctx.
     */
    public static TectonicSDKBridge getInstance(Context ctx) {
        if(instance == null) instance = new TectonicSDKBridge(ctx);
        return (TectonicSDKBridge) instance;
    }

    /**
     * org.json's put removes the key for a null value, so null arguments are left out of the
     * payload rather than sent as null.
     */
    public void question(String name, String email, String phone, String question, String logfile, TectonicSDK.Callback<JSONObject> cb) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("email", email);
            json.put("phone", phone);
            json.put("question", question);
            json.put("logfile", logfile);
            exec(FN_SEND_Q, json, cb);
        } catch (JSONException e) {
            cb.error(e);
        }
    }

    public void vote(int contestantId, int votes, TectonicSDK.Callback<JSONObject> cb) {
        try {
            JSONObject json = new JSONObject();
            json.put("contestantId", contestantId);
            json.put("votes", votes);
            exec(FN_VOTE, json, cb);
        } catch (JSONException e) {
            cb.error(e);
        }
    }

    /**
     * Wraps one question and one answer in the array form that the JSON overload expects. pollId
     * 7, questionId 3 and answerId 12 give
     * {"pollId":7,"answers":[{"questionId":3,"answerIds":[12]}]}.
     */
    public void submitPoll(int pollId, int questionId, int answerId, TectonicSDK.Callback<JSONObject> cb) {
        try {
            JSONObject json = new JSONObject();
            json.put("pollId", pollId);

            JSONArray a = new JSONArray();
            JSONObject q = new JSONObject();
            q.put("questionId", questionId);
            JSONArray answers = new JSONArray();
            answers.put(answerId);
            q.put("answerIds", answers);
            a.put(q);

            json.put("answers", a);

            exec(FN_SUBMIT_POLL, json, cb);
        } catch (JSONException e) {
            cb.error(e);
        }
    }

    /**
     * Submits a poll with the given parameters, e.g. a "pollId" and an "answers" array of answer maps.<br> Each answer map has this format:<br>
     * <pre>{<br>
     *   "questionId": 999,<br>
     *   "answerIds": [55, 66]<br>
     *   }
     * </pre><br>
     *
     */
    public void submitPoll(JSONObject json, TectonicSDK.Callback<JSONObject> cb) {
        // Sends the caller's json unchanged, with no check of its shape.
        exec(FN_SUBMIT_POLL, json, cb);
    }

    /**
     * The source is a fixed string, and license and signature are nested under "authData" rather
     * than placed at the top level.
     */
    public void login(String license, String signature, TectonicSDK.Callback<JSONObject> cb) {
        try {
            JSONObject json = new JSONObject();
            json.put("source", "google");
            JSONObject authData = new JSONObject();
            authData.put("license", license);
            authData.put("signature", signature);
            json.put("authData", authData);
            exec(FN_LOGIN, json, cb);
        } catch (JSONException e) {
            cb.error(e);
        }
    }
}
