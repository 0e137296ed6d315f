/*
 * Holds the result of one successful VAST processing run: the merged document, the chosen media
 * URL and every URL to call. Lists are kept as passed in, and tracking URLs are grouped by event
 * only when asked for.
 */
package co.evrato.itv.videoplayer.vast.model;

import org.w3c.dom.Document;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A processed VAST ad: the merged documents of the ad and its wrappers, the media file picked to
 * play, and the URLs to call for impressions, errors, tracking events and clicks.
 */
public class VASTModel {

    private final Document vastsDocument;
    private final String pickedMediaFileURL;
    private final List<String> impressions;
    private final List<String> errorUrls;
    private final List<Tracking> trackings;
    private final VideoClicks videoClicks;

    public VASTModel(Document vastsDocument, String pickedMediaFileURL, List<String> impressions, List<String> errorUrls,
                     List<Tracking> trackings, VideoClicks videoClicks) {
        this.vastsDocument = vastsDocument;
        this.pickedMediaFileURL = pickedMediaFileURL;
        this.impressions = impressions;
        this.errorUrls = errorUrls;
        this.trackings = trackings;
        this.videoClicks = videoClicks;
    }

    public Document getVastsDocument() {
        return vastsDocument;
    }

    public String getPickedMediaFileURL() {
        return pickedMediaFileURL;
    }

    /**
     * Builds a new map on each call, grouping URLs by event in list order; two start entries a and
     * b give start → [a, b]. An event with no URL has no key, so get returns null for it.
     */
    public Map<TRACKING_EVENTS_TYPE, List<String>> getTrackingUrls() {
        Map<TRACKING_EVENTS_TYPE, List<String>> urls = new EnumMap<>(TRACKING_EVENTS_TYPE.class);
        for (Tracking tracking : trackings) {
            List<String> list = urls.get(tracking.getEvent());
            if (list == null) {
                list = new ArrayList<>();
                urls.put(tracking.getEvent(), list);
            }
            list.add(tracking.getValue());
        }
        return urls;
    }

    public List<String> getImpressions() {
        return impressions;
    }

    /**
     * Holds the Error URLs from every merged document, not just one.
     */
    public List<String> getErrorUrl() {
        return errorUrls;
    }

    public VideoClicks getVideoClicks() {
        return videoClicks;
    }
}
