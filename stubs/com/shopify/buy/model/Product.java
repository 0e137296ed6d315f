package com.shopify.buy.model;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the Shopify Buy SDK's product, read from and written to the shop's product JSON.
 */
public class Product {
    private static final Gson GSON = new Gson();

    /**
     * Only these fields of the shop's JSON are kept, so toJsonString drops anything else, such as
     * the vendor, handle and options that the SDK's product carries.
     */
    private Long id;
    private String title;
    private String body_html;
    private String tags;
    private String published_at;
    private String created_at;
    private String updated_at;
    private List<Image> images;
    private List<ProductVariant> variants;

    public static List<Product> listFromJson(JsonArray products) {
        return GSON.fromJson(products, new TypeToken<List<Product>>() {
        }.getType());
    }

    public static Product fromJson(String json) {
        return GSON.fromJson(json, Product.class);
    }

    public String toJsonString() {
        return GSON.toJson(this);
    }

    public String getTitle() {
        return title;
    }

    public String getBodyHtml() {
        return body_html;
    }

    public Set<String> getTags() {
        Set<String> set = new LinkedHashSet<>();
        if (tags != null) {
            for (String tag : tags.split(","))
                if (!tag.trim().isEmpty())
                    set.add(tag.trim());
        }
        return set;
    }

    public List<Image> getImages() {
        return images;
    }

    public List<ProductVariant> getVariants() {
        return variants;
    }

    /**
     * The lowest variant price, as the shop writes prices ("12.50").
     */
    public String getMinimumPrice() {
        String minimum = null;
        for (ProductVariant variant : variants) {
            if (minimum == null || Double.parseDouble(variant.getPrice()) < Double.parseDouble(minimum))
                minimum = variant.getPrice();
        }
        return minimum;
    }

    public Date getPublishedAtDate() {
        return date(published_at);
    }

    public Date getCreatedAtDate() {
        return date(created_at);
    }

    public Date getUpdatedAtDate() {
        return date(updated_at);
    }

    private static Date date(String iso) {
        if (iso == null)
            return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(iso);
        } catch (ParseException e) {
            return null;
        }
    }
}
