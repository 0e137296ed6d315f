/*
 * Runs the "Bootcamp" component as a poll, keeping every inherited poll message and adding
 * per-source results whenever a result update arrives.
 */
package co.evrato.mercury.react.ui.elements;

public class AuditionGameFragment extends PollFragment {

    private static final String logTag = AuditionGameFragment.class.getSimpleName();

    @Override
    public String getMainComponentName() {
        return "Bootcamp";
    }


    @Override
    public void onResults() {
        super.onResults();
        // Without per-source results only the base "results" message goes out, so the script must
        // cope with the extra key being absent.
        if (mRegularPoll.getResultsPerSource() != null) {
            send(logTag, "results-per-source", mRegularPoll.getResultsPerSource().toString());
        }
    }

}
