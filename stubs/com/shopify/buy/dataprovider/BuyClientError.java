package com.shopify.buy.dataprovider;

/**
 * Stand-in for the Shopify Buy SDK's error: what went wrong with a shop call.
 */
public class BuyClientError extends Exception {

    public BuyClientError(String message, Throwable cause) {
        super(message, cause);
    }

    @Override
    public String toString() {
        return "BuyClientError: " + getMessage();
    }
}
