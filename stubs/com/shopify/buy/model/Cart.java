package com.shopify.buy.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Shopify Buy SDK's cart: the variants to buy, one of each.
 */
public class Cart {
    final List<ProductVariant> variants = new ArrayList<>();

    /**
     * Adding the same variant twice gives two entries here, where the SDK's cart raises that
     * line's quantity.
     */
    public void addVariant(ProductVariant variant) {
        variants.add(variant);
    }
}
