/*
 * Carries the outcome of the call named by methodID. Each constructor fills either a JSON payload
 * or an error, never both, and isError tells them apart.
 */
package com.sybenor.android.sdk.event;

import com.sybenor.android.sdk.TectonicException;

import org.json.JSONObject;

public class JsonResultEvent {
    private static String TAG = JsonResultEvent.class.getSimpleName();

    private String methodID;
    private JSONObject json;
    private TectonicException error;

    public JsonResultEvent(String methodID, JSONObject json) {
        this.methodID = methodID;
        this.json = json;
    }

    public JsonResultEvent(String methodID, Throwable error) {
        this.methodID = methodID;
        // Any Throwable is turned into a TectonicException here, so getError returns only that
        // type.
        this.error = TectonicException.create(error);
    }

    public String getMethodID() {
        return methodID;
    }

    public JSONObject getJson() {
        return json;
    }

    public TectonicException getError() {
        return error;
    }

    public boolean isError() {
        // Depends only on the error, so an event built with a null json still counts as a success.
        return error != null;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("JsonResultEvent{");
        sb.append("methodID='").append(methodID).append('\'');
        // Null parts are left out, giving for example JsonResultEvent{methodID='login', json={}}.
        if (json != null) {
            sb.append(", json=").append(json);
        }
        if (error != null) {
            sb.append(", error=").append(error);
        }
        sb.append('}');
        return sb.toString();
    }
}
