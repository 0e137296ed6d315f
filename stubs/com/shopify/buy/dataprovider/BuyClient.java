package com.shopify.buy.dataprovider;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.shopify.buy.model.Checkout;
import com.shopify.buy.model.Product;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Stand-in for the Shopify Buy SDK's client: it gets the shop's product pages and creates
 * checkouts over HTTPS from the shop's domain (products.json?page=N, checkouts.json), and calls
 * back on the main thread.
 */
public class BuyClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String shopDomain;
    private final OkHttpClient http = new OkHttpClient();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Takes only the shop domain, while the SDK's client is also built with an API key and an app
     * ID; this stub sends no credentials.
     */
    public BuyClient(String shopDomain) {
        this.shopDomain = shopDomain;
    }

    public void getProducts(final int page, final Callback<List<Product>> callback) {
        call(new Request.Builder().url("https://" + shopDomain + "/products.json?page=" + page).build(), new Answer<List<Product>>() {
            @Override
            public List<Product> read(JsonObject body) {
                return Product.listFromJson(body.getAsJsonArray("products"));
            }
        }, callback);
    }

    public void createCheckout(final Checkout checkout, final Callback<Checkout> callback) {
        Request request = new Request.Builder().url("https://" + shopDomain + "/checkouts.json")
                .post(RequestBody.create(JSON, checkout.toJson())).build();
        call(request, new Answer<Checkout>() {
            @Override
            public Checkout read(JsonObject body) {
                checkout.setWebUrl(body.getAsJsonObject("checkout").get("web_url").getAsString());
                return checkout;
            }
        }, callback);
    }

    private interface Answer<T> {
        T read(JsonObject body);
    }

    private <T> void call(final Request request, final Answer<T> answer, final Callback<T> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try (Response response = http.newCall(request).execute()) {
                    if (!response.isSuccessful())
                        throw new IllegalStateException("HTTP " + response.code());
                    final T result = answer.read(new JsonParser().parse(response.body().string()).getAsJsonObject());
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success(result);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.failure(new BuyClientError(request.url() + ": " + e.getMessage(), e));
                        }
                    });
                }
            }
        });
    }
}
