/*
 * Holds one tracking event type together with its string value, set and read through plain
 * accessors and printed by toString.
 */
package co.evrato.itv.videoplayer.vast.model;

public class Tracking {
    private TRACKING_EVENTS_TYPE event;
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public TRACKING_EVENTS_TYPE getEvent() {
        return event;
    }

    public void setEvent(TRACKING_EVENTS_TYPE event) {
        this.event = event;
    }

    @Override
    public String toString() {
        return "Tracking [event=" + event + ", value=" + value + "]";
    }
}
