/*
 * Carries the playback request into VideoPlayerActivity as a Parcelable intent extra: a thumbnail
 * URL, a 360 flag and a map from each VideoType slot to its URL.
 */
package co.evrato.itv.videoplayer.activity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.HashMap;

public class VideoPlayerSource implements Parcelable {

    private String thumbnailUrl;
    private boolean video360;
    private HashMap<VideoType, String> videoUrls;

    /**
     * The map is stored as given, not copied, and getVideoUrls returns that same map.
     */
    public VideoPlayerSource(String thumbnailUrl, HashMap<VideoType, String> videoUrls, boolean video360) {
        this.thumbnailUrl = thumbnailUrl;
        this.videoUrls = videoUrls;
        this.video360 = video360;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public boolean isVideo360() {
        return video360;
    }

    public HashMap<VideoType, String> getVideoUrls() {
        return videoUrls;
    }

    /**
     * Reads the fields in the order writeToParcel writes them, so the two must stay in step. The
     * flag travels as text: "true" gives true and anything else gives false.
     */
    protected VideoPlayerSource(Parcel in) {
        thumbnailUrl = in.readString();
        video360 = Boolean.valueOf(in.readString());
        Bundle bundle = in.readBundle();
        videoUrls = ((HashMap<VideoType, String>) bundle.getSerializable("videoUrls"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(thumbnailUrl);
        dest.writeString(String.valueOf(video360));
        Bundle bundle = new Bundle();
        // The map travels through a Bundle as one Serializable value, which works because HashMap
        // and the VideoType enum are both serializable.
        bundle.putSerializable("videoUrls", videoUrls);
        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<VideoPlayerSource> CREATOR = new Parcelable.Creator<VideoPlayerSource>() {
        public VideoPlayerSource createFromParcel(Parcel in) {
            return new VideoPlayerSource(in);
        }

        public VideoPlayerSource[] newArray(int size) {
            return new VideoPlayerSource[size];
        }
    };

}
