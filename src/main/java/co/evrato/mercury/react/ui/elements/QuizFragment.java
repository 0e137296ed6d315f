package co.evrato.mercury.react.ui.elements;

// Same as PollFragment but with a different Js component

public class QuizFragment extends PollFragment {

    /**
     * Only the component name differs from PollFragment.
     */
    @Override
    public String getMainComponentName() {
        return "Quiz";
    }
}
