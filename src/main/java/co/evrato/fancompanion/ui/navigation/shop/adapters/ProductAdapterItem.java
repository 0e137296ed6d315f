/*
 * Carries one Shopify product for a row of the shop list.
 */
package co.evrato.fancompanion.ui.navigation.shop.adapters;

import com.shopify.buy.model.Product;

/**
 * A product row of the shop's list.
 */
public class ProductAdapterItem extends BaseProductAdapterItem {
    public Product product;
}
