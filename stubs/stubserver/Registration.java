package stubserver;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The vote registration service: it signs a registration ticket it issued into a user id, an
 * expiry time and an HMAC signature of both, which the realtime service checks when the user
 * signs in. Revoked tickets answer code "16". Tickets and the key come from registration.json.
 */
class Registration {

    private static final long VALID_SECONDS = 3600;

    private final JsonObject tickets;
    private final JsonObject revoked;
    private final byte[] key;

    Registration(JsonObject data) {
        tickets = data.getAsJsonObject("tickets");
        revoked = data.getAsJsonObject("revoked");
        key = data.get("key").getAsString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The answer to a ticket: {user_id, timestamp, signature}, or {code, message} for a ticket
     * that can't be signed (then error is true).
     */
    JsonObject sign(String ticket) throws Exception {
        JsonObject answer = new JsonObject();
        if (tickets.has(ticket)) {
            String user = tickets.get(ticket).getAsString();
            long expires = Show.now() + VALID_SECONDS;
            answer.addProperty("user_id", user);
            answer.addProperty("timestamp", expires);
            answer.addProperty("signature", signature(user, expires));
        } else {
            answer.addProperty("error", true);
            answer.addProperty("code", revoked.has(ticket) ? "16" : "4");
            answer.addProperty("message", revoked.has(ticket) ? revoked.get(ticket).getAsString() : "This ticket is not known");
        }
        return answer;
    }

    /**
     * Whether the sign-in "user|expires|signature" was signed here and has not expired.
     */
    boolean verify(String user, long expires, String signature) throws Exception {
        return expires > Show.now() && signature(user, expires).equals(signature);
    }

    private String signature(String user, long expires) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal((user + "|" + expires).getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
