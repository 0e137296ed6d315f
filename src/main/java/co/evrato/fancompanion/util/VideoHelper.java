/*
 * Starts the full-screen video player for a URL with pre- and post-roll and sponsor ad slots. The
 * ad tags depend on whether the device is a tablet and whether ads are wanted. It also holds one
 * lazily created grid video player that every caller shares.
 */
package co.evrato.fancompanion.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import co.evrato.fancompanion.RMApplication;
import co.evrato.itv.videoplayer.activity.VideoPlayerActivity;
import co.evrato.itv.videoplayer.activity.VideoPlayerSource;
import co.evrato.itv.videoplayer.activity.VideoType;
import co.evrato.itv.videoplayer.grid.GridVideoPlayer;
import co.evrato.mercury.lvisbindings.AppSettings;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.PopupTools;
import co.evrato.mercury.tools.UrlTools;

import java.util.HashMap;

public class VideoHelper {

    private static GridVideoPlayer gridVideoPlayer;

    /**
     * Created on the first call; later calls return the same instance.
     */
    public static GridVideoPlayer getGridVideoPlayer(){
        if (gridVideoPlayer == null){
            gridVideoPlayer = new GridVideoPlayer();
        }
        return gridVideoPlayer;
    }

    public static void openExternalVideoPlayer(Context context, String url, final boolean showAds, boolean isSpherical) {

        // Spherical video on devices below the level from DeviceTools.API19() shows a toast
        // instead of starting the player.
        if (isSpherical && Build.VERSION.SDK_INT < DeviceTools.API19()) {
            PopupTools.showToast(context, AppSettings.getString("error_not_supported_os_version"));
        } else {

            // Spaces are encoded as %20 before fixUrl; a null or empty url is passed on unchanged.
            final String safeUrl = !TextUtils.isEmpty(url) ? UrlTools.fixUrl(url.replaceAll(" ", "%20")) : url;

            // All five slots are always put. Ad slots hold null when showAds is false; otherwise
            // RMApplication.isTablet picks the tablet or mobile ad setting.
            HashMap<VideoType, String> urlMap = new HashMap<VideoType, String>() {
                {
                    put(VideoType.PreRollAd, showAds ? RMApplication.isTablet ? AppSettings.getString("ad_atablet_preroll") : AppSettings.getString("ad_amobile_preroll") : null);
                    put(VideoType.PreSponsorAd, showAds ? RMApplication.isTablet ? AppSettings.getString("ad_atablet_presponsor") : AppSettings.getString("ad_amobile_presponsor") : null);
                    put(VideoType.Content, safeUrl);
                    put(VideoType.PostSponsorAd, showAds ? RMApplication.isTablet ? AppSettings.getString("ad_atablet_postsponsor") : AppSettings.getString("ad_amobile_postsponsor") : null);
                    put(VideoType.PostRollAd, showAds ? RMApplication.isTablet ? AppSettings.getString("ad_atablet_postroll") : AppSettings.getString("ad_amobile_postroll") : null);
                }
            };

            VideoPlayerSource source = new VideoPlayerSource(null, urlMap, isSpherical);
            Intent intent = new Intent(context, VideoPlayerActivity.class);
            // Putting the source into the intent extras requires VideoPlayerSource to be
            // Serializable or Parcelable.
            intent.putExtra("KEY_VIDEO_PLAYER_SOURCE", source);
            context.startActivity(intent);
        }
    }
}
