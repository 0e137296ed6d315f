/*
 * Keeps all of PollFragment's poll behaviour and only selects the "Rater" component.
 */
package co.evrato.mercury.react.ui.elements;

public class RaterFragment extends PollFragment {

    private static final String logTag = RaterFragment.class.getSimpleName();

    @Override
    public String getMainComponentName() {
        return "Rater";
    }

}
