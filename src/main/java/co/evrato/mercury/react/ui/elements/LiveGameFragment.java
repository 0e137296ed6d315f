/*
 * Runs the "LiveGame" component as a poll and lets outside code push any key/value message to the
 * script through sendData.
 */
package co.evrato.mercury.react.ui.elements;

public class LiveGameFragment extends PollFragment {

    private static final String logTag = LiveGameFragment.class.getSimpleName();

    @Override
    public String getMainComponentName() {
        return "LiveGame";
    }

    public void sendData(String key, String value) {
        send(logTag, key,  value);
    }
}
