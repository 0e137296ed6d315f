/*
 * Wraps the settings' promo as a Frame, so it can sit in the grid among other elements.
 */
package co.evrato.fancompanion.model;

import com.google.gson.JsonObject;

import co.evrato.mercury.lvisbindings.AppSettings;
import uk.co.evrato.lvis.model.elements.base.Frame;

/**
 * The promo tile of the settings, shown as a grid element.
 */
public class Promo extends Frame {

    private final AppSettings.Promo promo;

    public Promo(AppSettings.Promo promo) {
        this.promo = promo;
        // Gives custom_fields an empty object instead of leaving it unset.
        this.custom_fields = new JsonObject();
        // Stamps the creation time in seconds by dividing the millisecond clock by 1000.
        this.published_at = System.currentTimeMillis() / 1000;
    }

    public AppSettings.Promo getPromo() {
        return promo;
    }
}
