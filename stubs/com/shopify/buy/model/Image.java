package com.shopify.buy.model;

/**
 * Stand-in for the Shopify Buy SDK's product image.
 */
public class Image {
    private String src;

    public String getSrc() {
        return src;
    }
}
