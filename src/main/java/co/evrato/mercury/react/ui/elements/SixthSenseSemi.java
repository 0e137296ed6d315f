/*
 * Keeps all of PollFragment's behaviour and only selects the "SixthSenseSemi" component.
 */
package co.evrato.mercury.react.ui.elements;

public class SixthSenseSemi extends PollFragment {

    @Override
    public String getMainComponentName() {
        return "SixthSenseSemi";
    }

}
