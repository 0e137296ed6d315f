/*
 * Chooses one media file URL from a VAST ad. It keeps only known video MIME types, then takes the
 * file whose pixel area is nearest the screen's, measured once at construction.
 */
package co.evrato.itv.videoplayer.vast.util;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.Arrays;
import java.util.List;

/**
 * Picks the media file to play: of the video types the player takes, the one whose size is
 * closest to the screen's.
 */
public class DefaultMediaPicker {

    private static final List<String> SUPPORTED_TYPES = Arrays.asList(
            "video/mp4", "video/3gpp", "video/webm", "application/x-mpegurl", "application/vnd.apple.mpegurl");

    private final int screenArea;

    public DefaultMediaPicker(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width times height is the same in either orientation, so rotation does not change this
        // value.
        screenArea = metrics.widthPixels * metrics.heightPixels;
    }

    /**
     * One MediaFile of the ad.
     */
    public static class MediaFile {
        final String url;
        final String type;
        final int width;
        final int height;

        public MediaFile(String url, String type, int width, int height) {
            this.url = url;
            this.type = type;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * The URL of the best media file, or null when none has a type the player takes.
     */
    public String pick(List<MediaFile> mediaFiles) {
        MediaFile best = null;
        for (MediaFile file : mediaFiles) {
            // Skips entries without a URL or type. The type is lowercased before matching, so
            // "VIDEO/MP4" counts.
            if (file.url == null || file.url.isEmpty() || file.type == null || !SUPPORTED_TYPES.contains(file.type.toLowerCase()))
                continue;
            // The strict comparison keeps the earlier file on a tie. Example: on a 1080x1920
            // screen (2,073,600 px), 1280x720 scores 1,152,000 and 1920x1080 scores 0, so the
            // latter wins.
            if (best == null || distance(file) < distance(best))
                best = file;
        }
        return best != null ? best.url : null;
    }

    private int distance(MediaFile file) {
        // A file of unknown size (0x0) scores the full screen area.
        return Math.abs(file.width * file.height - screenArea);
    }
}
