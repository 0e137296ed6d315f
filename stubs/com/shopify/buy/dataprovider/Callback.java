package com.shopify.buy.dataprovider;

/**
 * Stand-in for the Shopify Buy SDK's result callback.
 */
public interface Callback<T> {
    void success(T response);

    void failure(BuyClientError error);
}
