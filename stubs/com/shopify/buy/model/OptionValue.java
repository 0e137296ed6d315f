package com.shopify.buy.model;

/**
 * Stand-in for the Shopify Buy SDK's option value of a variant, such as Size: M.
 */
public class OptionValue {
    private Long option_id;
    private String name;
    private String value;

    public Long getOptionId() {
        return option_id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
