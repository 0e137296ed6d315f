/*
 * Keeps all of PollFragment's poll behaviour and only selects the "RankingPoll" component.
 */
package co.evrato.mercury.react.ui.elements;

public class RankingPollFragment extends PollFragment {

    private static final String logTag = RankingPollFragment.class.getSimpleName();

    @Override
    public String getMainComponentName() {
        return "RankingPoll";
    }

}
