/*
 * Logs shop events under the tracking id "shop", using shop-specific category names.
 */
package co.evrato.fancompanion;

import android.content.Context;

/**
 * Tracks the shop's events, with the shop's categories.
 */
public class GAShopTracker extends GATracker {

    /**
     * Inside this class, this nested Category hides GATracker.Category; the general categories
     * stay reachable as GATracker.Category.
     */
    public static class Category {
        public static final String BUY_NOW = "Shop buy now", DELIVERY_AND_RETURNS = "Shop delivery and returns",
                PAY_WITH_CARD = "Shop pay with card", PRODUCT = "Shop product", PRODUCT_INFO = "Shop product info",
                SIZE_GUIDE = "Shop size guide";
    }

    public GAShopTracker(Context context) {
        super(context, "shop");
    }
}
