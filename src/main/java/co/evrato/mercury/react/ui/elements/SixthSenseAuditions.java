/*
 * Keeps all of PredictionFragment's behaviour and only selects the "SixthSenseAuditions"
 * component.
 */
package co.evrato.mercury.react.ui.elements;

public class SixthSenseAuditions extends PredictionFragment {

    @Override
    protected String getMainComponentName() {
        return "SixthSenseAuditions";
    }
}
