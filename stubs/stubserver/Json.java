package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Reads the stub back end's data files.
 */
final class Json {

    private Json() {
    }

    static JsonObject read(Path file) throws IOException {
        return parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static JsonElement parse(String text) {
        return new JsonParser().parse(text);
    }

    /**
     * The first value of a language-keyed object ({"en": ...}), or the element itself.
     */
    static JsonElement firstLanguage(JsonElement element) {
        if (element != null && element.isJsonObject() && element.getAsJsonObject().size() > 0) {
            return element.getAsJsonObject().entrySet().iterator().next().getValue();
        }
        return element;
    }
}
