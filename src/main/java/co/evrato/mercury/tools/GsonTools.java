/*
 * Holds one JsonParser that all callers share, instead of one per parse.
 */
package co.evrato.mercury.tools;

import com.google.gson.JsonParser;

public class GsonTools {

    private static final JsonParser jsonParser = new JsonParser();

    public static JsonParser getJsonParser() {
        return jsonParser;
    }
}
