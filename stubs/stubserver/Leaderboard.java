package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The overall leaderboard: keeps the last score each user wrote, ranks users by score (highest
 * first, equal scores share a rank), and answers the table or one user's record with its rank.
 */
class Leaderboard {

    private final Map<String, JsonObject> records = new LinkedHashMap<>();

    /**
     * path: "records" (POST a record), "records/<user_id>" (GET it), or "" (GET the table).
     */
    synchronized String answer(String method, String path, String body) {
        if (path.equals("records") && method.equals("POST")) {
            JsonObject record = Json.parse(body).getAsJsonObject();
            records.put(record.get("user_id").getAsString(), record);
            return ranked(record).toString();
        }
        if (path.startsWith("records/")) {
            JsonObject record = records.get(path.substring("records/".length()));
            return record != null ? ranked(record).toString() : null;
        }
        if (path.isEmpty() && method.equals("GET")) {
            List<JsonObject> table = new ArrayList<>();
            for (JsonObject record : records.values())
                table.add(ranked(record));
            table.sort((a, b) -> a.get("rank").getAsInt() - b.get("rank").getAsInt());
            JsonArray list = new JsonArray();
            for (JsonObject record : table)
                list.add(record);
            return list.toString();
        }
        return null;
    }

    private JsonObject ranked(JsonObject record) {
        int above = 0;
        for (JsonObject other : records.values()) {
            if (other.get("value").getAsInt() > record.get("value").getAsInt())
                above++;
        }
        JsonObject answer = record.deepCopy();
        answer.addProperty("rank", String.valueOf(above + 1));
        return answer;
    }
}
