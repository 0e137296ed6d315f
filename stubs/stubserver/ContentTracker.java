package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The content tracker: counts each element's viewers and its users' reactions, as the app's
 * ContentTracker sends them (view POST; reaction POST adds, PUT changes, DELETE removes), and
 * answers the counts per element or for a list of an event's elements.
 */
class ContentTracker {

    private final Map<Long, Set<String>> viewers = new HashMap<>();
    /** element id, then user id, then the user's reaction name */
    private final Map<Long, Map<String, String>> reactions = new HashMap<>();

    /**
     * Answers a request under /tracker: /eventId?ids=a,b; /eventId/elementId;
     * /eventId/elementId/view; /eventId/elementId/reaction.
     */
    synchronized String answer(String method, String[] path, String ids, String body) {
        if (path.length == 1 && ids != null) {
            JsonArray list = new JsonArray();
            for (String id : ids.split(","))
                list.add(counts(Long.parseLong(id)));
            return list.toString();
        }
        long elementId = Long.parseLong(path[1]);
        if (path.length == 2)
            return counts(elementId).toString();
        JsonObject request = Json.parse(body).getAsJsonObject();
        String user = request.get("userId").getAsString();
        if (path[2].equals("view") && method.equals("POST")) {
            viewers.computeIfAbsent(elementId, k -> new HashSet<>()).add(user);
        } else if (path[2].equals("reaction")) {
            Map<String, String> byUser = reactions.computeIfAbsent(elementId, k -> new HashMap<>());
            if (method.equals("DELETE"))
                byUser.remove(user);
            else
                byUser.put(user, request.get(method.equals("PUT") ? "newReactionId" : "reactionId").getAsString());
        } else {
            return null;
        }
        return counts(elementId).toString();
    }

    private JsonObject counts(long elementId) {
        JsonObject counts = new JsonObject();
        for (String reaction : reactions.getOrDefault(elementId, new HashMap<>()).values())
            counts.addProperty(reaction, counts.has(reaction) ? counts.get(reaction).getAsInt() + 1 : 1);
        JsonObject answer = new JsonObject();
        answer.add("reactions", counts);
        answer.addProperty("views", viewers.getOrDefault(elementId, new HashSet<>()).size());
        return answer;
    }
}
