package co.evrato.mercury.react.ui.elements;

/**
 * Keeps all of PollFragment's poll behaviour and only selects the "Swipe" component.
 */
public class SwiperFragment extends PollFragment {

    private static final String logTag = SwiperFragment.class.getSimpleName();

    @Override
    public String getMainComponentName() {
        return "Swipe";
    }
}
