/*
 * Runs the "Swing" component as a poll, adding per-source results whenever they exist and forcing
 * the poll's reveal once the script has rendered.
 */
package co.evrato.mercury.react.ui.elements;

public class SwingometerFragment extends PollFragment {

    private static final String logTag = SwingometerFragment.class.getSimpleName();

    @Override
    public String getMainComponentName() {
        return "Swing";
    }

    @Override
    public void onResults() {
        // The base "results" message goes out first, then the per-source breakdown if present.
        super.onResults();
        if (mRegularPoll.getResultsPerSource() != null) {
            send(logTag, "results-per-source", mRegularPoll.getResultsPerSource().toString());
        }
    }

    @Override
    public void onJsRendered() {
        super.onJsRendered();
        // Runs after the base registers callbacks and replays the current state.
        if (mRegularPoll != null) {
            mRegularPoll.setForceReveal();
        }
    }

}
