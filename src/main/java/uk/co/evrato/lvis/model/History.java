/*
 * Has no setters or constructor, so its fields take values only through reflective deserialisation
 * by field name; a missing key leaves a field null.
 */
package uk.co.evrato.lvis.model;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * An event's history.json: the event and the elements published so far.
 */
public class History {
    private Event config;
    private List<JsonObject> timeline;

    public Event getConfig() {
        return config;
    }

    public List<JsonObject> getTimeline() {
        return timeline;
    }
}
