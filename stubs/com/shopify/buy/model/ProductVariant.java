package com.shopify.buy.model;

import java.util.List;

/**
 * Stand-in for the Shopify Buy SDK's product variant.
 */
public class ProductVariant {
    /**
     * No title here, unlike the Buy SDK's variant.
     */
    private Long id;
    private String price;
    private boolean available;
    private String image_url;
    private List<OptionValue> option_values;

    public Long getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getImageUrl() {
        return image_url;
    }

    public List<OptionValue> getOptionValues() {
        return option_values;
    }
}
