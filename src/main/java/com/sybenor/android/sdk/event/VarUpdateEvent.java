/*
 * Carries the changed variables as one JSONObject; getJson hands back the same reference the
 * constructor received.
 */
package com.sybenor.android.sdk.event;

import org.json.JSONObject;

/**
 * Variables changed by the service, keyed by their dotted paths (e.g. "polls.7.pollOpen").
 */
public class VarUpdateEvent {
    private final JSONObject json;

    public VarUpdateEvent(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJson() {
        return json;
    }
}
