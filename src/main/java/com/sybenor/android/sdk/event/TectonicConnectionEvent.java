/*
 * Reports a connection attempt: an error means it failed, and otherwise vars may hold variables
 * from the connection. isConnected is true whenever no error is stored, including when the error
 * constructor receives null.
 */
package com.sybenor.android.sdk.event;

import com.sybenor.android.sdk.TectonicException;

import org.json.JSONObject;

public class TectonicConnectionEvent {
    private TectonicException error;

    private JSONObject vars;

    public TectonicConnectionEvent(TectonicException error) {
        this.error = error;
    }

    public TectonicConnectionEvent(JSONObject vars) {
        this.vars = vars;
    }

    public JSONObject getVars() {
        return vars;
    }

    /**
     * Vars can be set on an error event too; isConnected still reports false.
     */
    public void setVars(JSONObject vars) {
        this.vars = vars;
    }

    public String getErrorMessage() {
        // Null on success, so callers need no null check on the error first.
        return error == null ? null : error.getMessage();
    }

    public TectonicException getError() {
        return error;
    }

    public boolean isConnected() {
        return this.error == null;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TectonicConnectionEvent{");
        sb.append("isConnected=").append(isConnected());
        sb.append(", vars=").append(vars);
        sb.append(", error='").append(error).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
