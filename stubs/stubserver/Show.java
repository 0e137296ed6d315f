package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The show that the stub back end plays: the project, its events and their elements, from
 * show.json. Times in the data below 10^9 are seconds from the server's start. It keeps what
 * has been published, and counts the votes that clients send.
 */
class Show {

    private static final Set<String> TIME_KEYS = new HashSet<>(Arrays.asList(
            "start_at", "end_at", "published_at", "updated_at", "stop_at", "reveal_answer_at"));
    private static final Set<String> POLL_TYPES = new HashSet<>(Arrays.asList(
            "rpoll", "poll", "prediction", "trivia"));

    final long startSeconds = now();
    final JsonObject project;
    private final JsonObject assets;
    private final Map<String, JsonObject> events = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> timelines = new HashMap<>();
    private final Map<String, JsonArray> schedules = new HashMap<>();
    private final Map<Long, Poll> polls = new HashMap<>();

    Show(JsonObject show) {
        resolveTimes(show);
        project = show.getAsJsonObject("project");
        assets = show.getAsJsonObject("assets");
        for (JsonElement element : show.getAsJsonArray("events")) {
            JsonObject event = element.getAsJsonObject();
            String id = event.get("id").getAsString();
            List<JsonObject> timeline = new ArrayList<>();
            for (JsonElement item : (JsonArray) event.remove("timeline")) {
                timeline.add(item.getAsJsonObject());
                addPoll(id, item.getAsJsonObject());
            }
            JsonElement schedule = event.remove("schedule");
            schedules.put(id, schedule != null ? schedule.getAsJsonArray() : new JsonArray());
            timelines.put(id, timeline);
            events.put(id, event);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private void resolveTimes(JsonElement element) {
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray())
                resolveTimes(item);
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                if (TIME_KEYS.contains(entry.getKey()) && value.isJsonPrimitive() && value.getAsLong() < 1_000_000_000L) {
                    entry.setValue(new com.google.gson.JsonPrimitive(startSeconds + value.getAsLong()));
                } else {
                    resolveTimes(value);
                }
            }
        }
    }

    String projectUuid() {
        return project.get("uuid").getAsString();
    }

    synchronized JsonObject listings() {
        JsonObject listings = new JsonObject();
        listings.add("project", project);
        JsonArray list = new JsonArray();
        for (JsonObject event : events.values())
            list.add(event);
        listings.add("events", list);
        listings.add("assets", assets);
        return listings;
    }

    /**
     * Adds an event as the operator publishes it (times in seconds as given), or replaces the
     * event of its id; its timeline starts empty.
     */
    synchronized void addEvent(JsonObject event) {
        String id = event.get("id").getAsString();
        events.put(id, event);
        timelines.putIfAbsent(id, new ArrayList<>());
        schedules.putIfAbsent(id, new JsonArray());
    }

    synchronized void removeEvent(String eventId) {
        events.remove(eventId);
    }

    synchronized String history(String eventId) {
        if (!events.containsKey(eventId))
            return null;
        JsonObject history = new JsonObject();
        history.add("config", events.get(eventId));
        JsonArray timeline = new JsonArray();
        for (JsonObject element : timelines.get(eventId))
            timeline.add(element);
        history.add("timeline", timeline);
        return history.toString();
    }

    Set<String> eventIds() {
        return events.keySet();
    }

    JsonArray schedule(String eventId) {
        return schedules.get(eventId);
    }

    /**
     * Publishes an element, or updates the one published with its id.
     */
    synchronized void publish(String eventId, JsonObject element) {
        List<JsonObject> timeline = timelines.get(eventId);
        long publishedAt = now();
        for (JsonObject old : timeline) {
            if (old.get("id").equals(element.get("id")))
                publishedAt = old.get("published_at").getAsLong();
        }
        timeline.removeIf(old -> old.get("id").equals(element.get("id")));
        element.addProperty("published_at", publishedAt);
        element.addProperty("updated_at", now());
        timeline.add(element);
        addPoll(eventId, element);
    }

    synchronized boolean revoke(String eventId, long elementId) {
        return timelines.get(eventId).removeIf(e -> e.get("id").getAsLong() == elementId);
    }

    /**
     * The polls published so far in the event.
     */
    synchronized List<Poll> polls(String eventId) {
        List<Poll> list = new ArrayList<>();
        for (JsonObject element : timelines.get(eventId)) {
            Poll poll = pollOf(element);
            if (poll != null)
                list.add(poll);
        }
        return list;
    }

    synchronized Poll poll(long pollId) {
        return polls.get(pollId);
    }

    private Poll pollOf(JsonObject element) {
        JsonObject data = element.getAsJsonObject("data");
        return data != null && data.has("id") ? polls.get(data.get("id").getAsLong()) : null;
    }

    private void addPoll(String eventId, JsonObject element) {
        JsonObject data = element.getAsJsonObject("data");
        if (data != null && data.has("id") && POLL_TYPES.contains(element.get("type").getAsString())) {
            Poll poll = new Poll(eventId, element);
            polls.put(poll.id, poll);
        }
    }

    /**
     * One poll and its votes: counters per option, and who voted.
     */
    static class Poll {
        final String eventId;
        final long id;
        final JsonObject element;
        final String[] options;
        final int[] counters;
        final Set<String> voters = new HashSet<>();
        boolean stopped;

        Poll(String eventId, JsonObject element) {
            this.eventId = eventId;
            this.element = element;
            JsonObject data = element.getAsJsonObject("data");
            id = data.get("id").getAsLong();
            JsonArray optionTexts = Json.firstLanguage(data.get("options")).getAsJsonArray();
            options = new String[optionTexts.size()];
            for (int i = 0; i < options.length; i++) {
                JsonElement option = optionTexts.get(i);
                options[i] = text(option);
            }
            counters = new int[options.length];
        }

        /**
         * Counts a vote: option ids are 1-based, each with its number of votes. Unknown options
         * and votes on a stopped poll are refused.
         */
        synchronized boolean vote(String sessionId, int[] optionIds, int[] counts) {
            if (stopped)
                return false;
            for (int optionId : optionIds) {
                if (optionId < 1 || optionId > counters.length)
                    return false;
            }
            for (int i = 0; i < optionIds.length; i++)
                counters[optionIds[i] - 1] += counts[i];
            voters.add(sessionId);
            return true;
        }

        boolean requiresValidatedUser() {
            JsonObject data = element.getAsJsonObject("data");
            return data.has("requires_validated_user") && data.get("requires_validated_user").getAsBoolean();
        }

        /**
         * The "p" body: id|start|duration|question|options|param|validated user|min|max.
         */
        String announcement() {
            JsonObject data = element.getAsJsonObject("data");
            return id + "|" + data.get("start_at").getAsLong() + "|" + element.get("duration").getAsInt()
                    + "|" + text(Json.firstLanguage(data.get("question"))) + "|" + String.join(":", options)
                    + "|" + string(data, "param") + "|" + (data.has("requires_validated_user")
                    && data.get("requires_validated_user").getAsBoolean() ? 1 : 0)
                    + "|" + number(data, "min_options_per_vote") + "|" + number(data, "max_options_per_vote");
        }

        /**
         * The "fb" body: id|state|source:voters|votes per option|time taken.
         */
        synchronized String breakdown() {
            StringBuilder votes = new StringBuilder();
            for (int i = 0; i < counters.length; i++)
                votes.append(i > 0 ? ":" : "").append(counters[i]);
            return id + "|" + (stopped ? "fin" : "live") + "|app:" + voters.size() + "|" + votes + "|0";
        }

        /**
         * A question's or option's text: the string, or its "text" field.
         */
        private static String text(JsonElement element) {
            return element.isJsonObject() ? element.getAsJsonObject().get("text").getAsString() : element.getAsString();
        }

        private static String string(JsonObject data, String key) {
            return data.has(key) ? data.get(key).getAsString() : "";
        }

        private static int number(JsonObject data, String key) {
            return data.has(key) ? data.get(key).getAsInt() : 1;
        }
    }
}
