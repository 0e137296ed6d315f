/*
 * Runs the "Gallery" React component with the element's custom fields as its launch options; the
 * element must be a Data, or the cast throws.
 */
package co.evrato.mercury.react.ui.elements;

import co.evrato.mercury.react.ui.BaseReactFragment;

import com.google.gson.JsonObject;

import uk.co.evrato.lvis.model.elements.Data;

public class GalleryFragment extends BaseReactFragment {

    @Override
    protected String getMainComponentName() {
        return "Gallery";
    }

    @Override
    protected JsonObject getSpecificLaunchOptions() {
        return ((Data) getElement()).getCustomFields();
    }

}
