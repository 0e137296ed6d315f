/*
 * Runs the "LiveGameResults" component, supplies null rather than any component-specific launch
 * options, and lets callers push key/value messages to the script.
 */
package co.evrato.mercury.react.ui.elements;

import co.evrato.mercury.react.ui.BaseReactFragment;

import com.google.gson.JsonObject;

public class LiveGameResultsFragment extends BaseReactFragment {

    private static final String logTag = LiveGameResultsFragment.class.getSimpleName();

    @Override
    protected String getMainComponentName() {
        return "LiveGameResults";
    }

    @Override
    protected JsonObject getSpecificLaunchOptions() {
        return null;
    }

    /**
     * Each message is sent under this class's log tag, with the key and value passed through
     * unchanged.
     */
    public void sendData(String key, String value) {
        send(logTag, key, value);
    }
}
