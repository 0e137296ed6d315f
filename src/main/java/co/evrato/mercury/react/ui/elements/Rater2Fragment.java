/*
 * Keeps all of RaterFragment's poll behaviour but loads the "Rater-2.0" component instead of
 * "Rater".
 */
package co.evrato.mercury.react.ui.elements;

/**
 *  New version of the Rater.
 */

public class Rater2Fragment extends RaterFragment {

    private static final String logTag = Rater2Fragment.class.getSimpleName();

    @Override
    public String getMainComponentName() {
        return "Rater-2.0";
    }
}
