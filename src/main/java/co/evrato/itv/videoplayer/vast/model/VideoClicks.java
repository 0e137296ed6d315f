/*
 * Holds the ad's click-through target and click-tracking URLs as collected by VASTProcessor.
 */
package co.evrato.itv.videoplayer.vast.model;

import java.util.List;

/**
 * Where a click on the ad goes, and the URLs to call when it is clicked.
 */
public class VideoClicks {

    /**
     * Null when no document had a non-empty ClickThrough; otherwise the first one in document
     * order.
     */
    private final String clickThrough;
    private final List<String> clickTracking;

    public VideoClicks(String clickThrough, List<String> clickTracking) {
        this.clickThrough = clickThrough;
        this.clickTracking = clickTracking;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    public List<String> getClickTracking() {
        return clickTracking;
    }
}
