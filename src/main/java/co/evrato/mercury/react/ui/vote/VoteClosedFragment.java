/*
 * Builds the launch payload for the "VoteClosed" React component: a JSON object with is_vote set
 * to true and the app settings under app_setup, plus the app-specific options, passed as one JSON
 * string under "payload".
 */
package co.evrato.mercury.react.ui.vote;

import android.os.Bundle;

import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.react.core.ReactFragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

public class VoteClosedFragment extends ReactFragment {

    @Override
    protected String getMainComponentName() {
        return "VoteClosed";
    }

    @Override
    protected Bundle getLaunchOptions() {
        Bundle bundle = new Bundle();
        JsonObject launchOptions = new JsonObject();
        launchOptions.addProperty("is_vote", true);
        launchOptions.add("app_setup", AppSettings.getSettings());

        // App-specific options are copied last, so one keyed is_vote or app_setup replaces the
        // value set above.
        for (Map.Entry<String, JsonElement> specificOption : getAppSpecificOptions().entrySet()) {
            launchOptions.add(specificOption.getKey(), specificOption.getValue());
        }

        bundle.putString("payload", launchOptions.toString());
        return bundle;
    }

}
