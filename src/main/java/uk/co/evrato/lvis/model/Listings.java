/*
 * Holds a project, its events and an assets JSON object, along with a subscribed flag set from
 * outside.
 */
package uk.co.evrato.lvis.model;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lvis Listings
 */
public class Listings {

    private Project project;
    private List<Event> events;
    private JsonObject assets;
    private boolean isSubscribed;

    /**
     * @return project
     */
    public Project getProject() {
        return project;
    }

    /**
     * @return list of events sorted by start time
     */
    public List<Event> getEvents() {
        // Sorts the held list in place on every call, so its order changes for all holders; a null
        // list is returned unchanged.
        if (events != null) {
            Collections.sort(events, new Comparator<Event>() {
                @Override
                public int compare(Event lhs, Event rhs) {
                    // Ascending start_at, with the long difference cast to int.
                    return (int) (lhs.getStartAt() - rhs.getStartAt());
                }
            });
        }
        return events;
    }

    /**
     * @return assets
     */
    public JsonObject getAssets() {
        return assets;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public void setSubscribed(boolean subscribed) {
        isSubscribed = subscribed;
    }

}
