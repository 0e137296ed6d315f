package com.shopify.buy.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Stand-in for the Shopify Buy SDK's checkout: a cart with a note, and once the shop has created
 * it, the web page where it is paid.
 */
public class Checkout {
    private final Cart cart;
    private String note;
    private String webUrl;

    public Checkout(Cart cart) {
        this.cart = cart;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    /**
     * The body that creates it at the shop: {"checkout": {"note", "line_items": [{variant_id, quantity}]}}.
     */
    public String toJson() {
        JsonArray items = new JsonArray();
        for (ProductVariant variant : cart.variants) {
            JsonObject item = new JsonObject();
            item.addProperty("variant_id", variant.getId());
            // Fixed at 1, so a variant added twice is sent as two line items.
            item.addProperty("quantity", 1);
            items.add(item);
        }
        JsonObject checkout = new JsonObject();
        checkout.addProperty("note", note);
        checkout.add("line_items", items);
        JsonObject body = new JsonObject();
        body.add("checkout", checkout);
        return body.toString();
    }
}
