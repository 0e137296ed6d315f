package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The shop of the stub back end: product pages from stubs/data/shop/products.json, and checkouts
 * of the variants that clients send, each with a page that says whether it is paid. Nothing pays
 * an order here; only a test's own call to /stub/shop/pay/<token> marks one paid.
 */
class Shop {

    private final JsonObject data;
    private final Map<String, JsonObject> checkouts = new HashMap<>();
    private final Set<String> paid = new HashSet<>();

    Shop(JsonObject data) {
        this.data = data;
    }

    /**
     * Page N (from 1) of the products, as they stand now.
     */
    String products(int page) {
        JsonArray all = data.getAsJsonArray("products");
        int size = data.get("page_size").getAsInt();
        JsonArray products = new JsonArray();
        for (int i = (page - 1) * size; i >= 0 && i < Math.min(all.size(), page * size); i++) {
            JsonObject product = all.get(i).getAsJsonObject().deepCopy();
            // A published_at given as a number is that many seconds from now.
            if (product.get("published_at").getAsJsonPrimitive().isNumber())
                product.addProperty("published_at", OffsetDateTime.now(ZoneOffset.UTC)
                        .plusSeconds(product.get("published_at").getAsLong())
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx")));
            products.add(product);
        }
        JsonObject answer = new JsonObject();
        answer.add("products", products);
        return answer.toString();
    }

    /**
     * Creates a checkout when every line names a variant that is for sale; null otherwise.
     */
    synchronized String createCheckout(String host, String body) {
        JsonObject checkout = Json.parse(body).getAsJsonObject().getAsJsonObject("checkout");
        JsonArray lines = checkout.getAsJsonArray("line_items");
        if (lines == null || lines.size() == 0)
            return null;
        for (JsonElement line : lines) {
            if (!available(line.getAsJsonObject().get("variant_id").getAsLong()))
                return null;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        checkout.addProperty("token", token);
        checkout.addProperty("web_url", "https://" + host + "/checkouts/" + token);
        checkouts.put(token, checkout);
        JsonObject answer = new JsonObject();
        answer.add("checkout", checkout);
        return answer.toString();
    }

    /**
     * The order's page, or its thank-you page once it is paid (null before).
     */
    synchronized String checkoutPage(String token) {
        if (token.endsWith("/thank_you")) {
            token = token.substring(0, token.length() - "/thank_you".length());
            return paid.contains(token) ? "<html><body><h1>Thank you</h1><p>Order " + token + " is paid.</p></body></html>" : null;
        }
        JsonObject checkout = checkouts.get(token);
        if (checkout == null)
            return null;
        return "<html><body><h1>Order " + token + "</h1><p>" + checkout.getAsJsonArray("line_items").size()
                + " item(s)</p><p id=\"status\">" + (paid.contains(token) ? "paid" : "unpaid") + "</p></body></html>";
    }

    synchronized String pay(String token) {
        if (!checkouts.containsKey(token))
            return null;
        paid.add(token);
        return "{\"paid\":true}";
    }

    private boolean available(long variantId) {
        for (JsonElement product : data.getAsJsonArray("products")) {
            for (JsonElement variant : product.getAsJsonObject().getAsJsonArray("variants")) {
                JsonObject v = variant.getAsJsonObject();
                if (v.get("id").getAsLong() == variantId)
                    return v.get("available").getAsBoolean();
            }
        }
        return false;
    }
}
