/*
 * Plays a fixed run of slots in VideoType order: pre-roll ad, pre-sponsor ad, content,
 * post-sponsor ad and post-roll ad, using the URLs in the VideoPlayerSource taken from the intent.
 * Content plays straight from its URL, in ExoPlayer or, when the source is marked 360, in
 * VrVideoView. An ad slot's URL is a VAST tag that VastTools fetches and parses; the picked media
 * file then plays in ExoPlayer while impressions and tracking events are fired. Every way a slot
 * finishes goes through onPlayerStateChanged, which advances currentType and swaps the container's
 * view when needed: ExoPlayer's STATE_ENDED, VR completion, a skipped ad, or an ad that fails to
 * load. currentType, vastModel, ready and progressQuartile are shared by these paths, and the
 * progress timer reads the player from its own thread.
 */
package co.evrato.itv.videoplayer.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import co.evrato.itv.videoplayer.R;
import co.evrato.itv.videoplayer.vast.model.TRACKING_EVENTS_TYPE;
import co.evrato.itv.videoplayer.vast.model.VASTModel;
import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.UrlTools;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayerActivity extends Activity implements ExoPlayer.EventListener {

    // TAG & KEYS
    public static final String KEY_VIDEO_PLAYER_SOURCE = "KEY_VIDEO_PLAYER_SOURCE";
    private static final String TAG = VideoPlayerActivity.class.getSimpleName();
    /**
     * One cookie store for the whole process, installed as the default CookieHandler in onCreate.
     * It accepts cookies only from the server that set them.
     */
    private static final CookieManager cookieManager = new CookieManager();

    // VIEWS
    private FrameLayout container;
    private SimpleExoPlayerView playerView;
    private VrVideoView vrVideoView;
    private ProgressBar progressBar;
    private TextView overlayView;

    // EXO
    private SimpleExoPlayer player;

    // VAST
    private VASTModel vastModel;
    /**
     * Polls ad progress every 250 ms to fire quartile events. It is null when no ad is being
     * tracked.
     */
    private Timer progressTimer;

    private VideoPlayerSource source;
    /**
     * Set once in initPlayback and tells whether the pre-roll slot has a URL. When false, playback
     * begins at content and stops when content ends instead of going on to the post slots.
     */
    private boolean hasCurrentUrl;
    /**
     * True once the current slot has reached STATE_READY. It is cleared at the slot's end, so the
     * overlay is chosen once per slot and not again after every rebuffer.
     */
    private boolean ready;
    /**
     * Created with the activity, so posted runnables run on its main thread. Used to bring VAST
     * callbacks and overlay updates onto the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Whether the next toggle plays the 360 video (true) or pauses it (false).
     */
    private boolean shouldPlayVr = true;
    /**
     * Starts at the first slot, PreRollAd.
     */
    private VideoType currentType = VideoType.values()[0];
    /**
     * Parsed VAST models keyed by slot; a failed parse stores null.
     */
    private Map<VideoType, VASTModel> vastByType = new HashMap();
    /**
     * Index of the next quarter to check, from 0 to 4. 0 means "start" has not yet been fired for
     * the current ad.
     */
    private int progressQuartile = 0;

    static {
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    // Life-cycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skips the call when this manager is already the default, as when the activity is created
        // again.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        setContentView(R.layout.player_activity);
        initViews();
        initPlayback();

    }

    private void initViews() {

        container = (FrameLayout) findViewById(R.id.video_container);

        // Standard player view
        playerView = new SimpleExoPlayerView(this);
        playerView.setUseController(true);
        playerView.requestFocus();

        // 360 player view
        vrVideoView = new VrVideoView(this);
        vrVideoView.setFullscreenButtonEnabled(false);
        vrVideoView.setInfoButtonEnabled(false);
        vrVideoView.setTransitionViewEnabled(false);
        vrVideoView.setEventListener(new VrEventListener());
        progressBar = (ProgressBar) findViewById(R.id.vr_video_progress);

        overlayView = (TextView) findViewById(R.id.overlay);
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                handleClickThrough();
                return false;
            }
        });

    }

    private void initPlayback() {

        source = (VideoPlayerSource) getIntent().getExtras().get(KEY_VIDEO_PLAYER_SOURCE);
        // currentType is still PreRollAd here, so only the pre-roll URL is tested. Without one,
        // playback starts at Content.
        hasCurrentUrl = source.getVideoUrls().get(currentType) != null;
        if (!hasCurrentUrl)
            currentType = VideoType.values()[VideoType.Content.ordinal()];

        // Create player
        player = getOrCreatePlayer();

        // Prepare layout and media source
        updateContainer();

        // Finally, play
        playCurrent();

    }

    /**
     * Up to API 23 the standard player starts here and stops in onPause. Later versions start and
     * stop it in onStart and onStop instead, since the activity can stay visible while paused in
     * multi-window.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isVr()) {
            vrVideoView.resumeRendering();
            // onPause left shouldPlayVr true, so this toggle plays the 360 video again.
            toggleVrPlayback();
        } else if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!isVr() && Util.SDK_INT > Build.VERSION_CODES.M) player.setPlayWhenReady(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isVr()) {
            vrVideoView.pauseRendering();
            shouldPlayVr = true;
        } else if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            player.setPlayWhenReady(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!isVr() && Util.SDK_INT > Build.VERSION_CODES.M) player.setPlayWhenReady(false);
    }

    /**
     * Rotation or the system may end the activity without back, an end or an error, so the
     * player, the VR view and the progress timer are released here too.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelProgressTimer();
        player.release();
        vrVideoView.shutdown();
    }

    /**
     * For an ad, "close" is fired before the player is released. stopPlayback already calls
     * finish, so super only completes the back handling.
     */
    @Override
    public void onBackPressed() {
        if (isAd()) fireTrackingEvent(TRACKING_EVENTS_TYPE.close);
        stopPlayback();
        super.onBackPressed();
    }

    /**
     * Stops the timer, releases both players and finishes the activity. It is reached from back, a
     * player error, a VR load error, a direct-play failure and the end of the last slot.
     */
    private void stopPlayback() {
        cancelProgressTimer();
        player.release();
        vrVideoView.pauseRendering();
        vrVideoView.shutdown();
        finish();
    }

    // ExoPlaybackControl

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /**
     * Idle and buffering states are ignored. The method is also called directly with STATE_ENDED
     * by VR completion, a skipped ad and a failed ad, so every slot end shares one path.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

        switch (playbackState) {
            case ExoPlayer.STATE_READY:
                if (!ready) showOverlay();
                ready = true;
                break;
            case ExoPlayer.STATE_ENDED:

                ready = false;
                // The timer is stopped first, so it can't fire "start" for the ended ad. Resetting
                // the quartile lets the next ad fire "start" again.
                cancelProgressTimer();
                progressQuartile = 0;
                overlayView.setVisibility(View.GONE);

                // "complete" is fired before currentType moves, while isAd still refers to the ad
                // that ended; a skipped ad also reports "complete".
                if (isAd()) fireTrackingEvent(TRACKING_EVENTS_TYPE.complete);
                // For example, after PreRollAd ends, currentType becomes PreSponsorAd and its VAST
                // tag is fetched. After PostRollAd, hasNext is false and the activity finishes.
                if (hasCurrentUrl && currentType.hasNext()) {
                    currentType = currentType.next();
                    cancelProgressTimer();
                    updateContainer();
                    playCurrent();
                    // 360 content plays as it loads, and no resume comes to count that in, so
                    // the next tap pauses it.
                    shouldPlayVr = false;
                } else {
                    stopPlayback();
                }
                break;
        }

    }

    /**
     * For an ad, its error URLs are pinged. The toast shows the cause's message, and keeps
     * "Unknown error" when getCause() returns null and the call on it throws. Any error ends the
     * whole run, not just the slot.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (isAd()) fireErrorEvents();
        String message = "Unknown error";
        try {
            message = error.getCause().getMessage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        stopPlayback();
    }

    @Override
    public void onPositionDiscontinuity() {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    // Internal

    private SimpleExoPlayer getOrCreatePlayer() {
        // One player is built lazily and reused by every slot that uses ExoPlayer. It starts with
        // playWhenReady set, so each prepared source plays as soon as it can.
        if (player == null) {
            DefaultTrackSelector adaptiveTrackSelection = new DefaultTrackSelector();
            player = ExoPlayerFactory.newSimpleInstance(this, adaptiveTrackSelection);
            player.setPlayWhenReady(true);
            player.addListener(this);
        }
        return player;
    }

    /**
     * HLS is chosen by the URL path alone, so a path of /live/master.m3u8 followed by a query
     * string still counts as HLS. Any other path goes to the extractor-based source used for
     * progressive files. Each call builds a fresh bandwidth meter and data source factory.
     */
    private MediaSource buildMediaSource(String url) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, VideoPlayerActivity.class.getName()), bandwidthMeter);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        return path.endsWith(".m3u8")
                ? new HlsMediaSource(uri, dataSourceFactory, null, null)
                : new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, null, null);
    }

    /**
     * Uses the same .m3u8 path test as buildMediaSource; the video is always treated as
     * monoscopic.
     */
    private VrVideoView.Options buildVrOptions(String url) {
        VrVideoView.Options options = new VrVideoView.Options();
        Uri mediaUri = Uri.parse(url);
        options.inputFormat = mediaUri.getPath().endsWith(".m3u8") ? VrVideoView.Options.FORMAT_HLS : VrVideoView.Options.FORMAT_DEFAULT;
        options.inputType = VrVideoView.Options.TYPE_MONO;
        return options;
    }

    private void playCurrent() {
        if (isContent()) playDirect();
        else playWithVast();
    }

    /**
     * Ads always use the standard view; only the content slot of a 360 source uses VrVideoView.
     */
    private boolean isVr() {
        return isContent() && source.isVideo360();
    }

    /**
     * The container holds one view at a time. It is replaced only when it is empty or its kind
     * doesn't match the current slot, so consecutive standard slots keep the same view. The
     * progress bar shows while a 360 video loads, and VrEventListener hides it on load success.
     */
    private void updateContainer() {

        boolean isVR = isVr();

        // Recreate the view when the current one doesn't match the player type
        boolean standardInVr = container.getChildAt(0) instanceof SimpleExoPlayerView && isVR;
        boolean vrInStandard = container.getChildAt(0) instanceof VrVideoView && !isVR;
        boolean recreateView = standardInVr || vrInStandard;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (container.getChildCount() == 0 || recreateView) {
            container.removeAllViews();
            container.addView(isVR ? vrVideoView : playerView, layoutParams);
            progressBar.setVisibility(isVR ? View.VISIBLE : View.GONE);
        }

    }

    // Logic for direct playback
    private void playDirect() {

        // Any exception while loading, such as a URL whose path is null, shows a toast and ends
        // the run.
        try {

            // Get current url
            String url = source.getVideoUrls().get(currentType);

            // This equals isVr here, since playDirect only runs for the content slot.
            if (source.isVideo360()) {

                vrVideoView.loadVideo(Uri.parse(url), buildVrOptions(url));

            } else {

                // Prepare player
                player = getOrCreatePlayer();
                playerView.setPlayer(player);

                // Prepare media source
                MediaSource mediaSource = buildMediaSource(url);

                // Finally Prepare player
                player.prepare(mediaSource);

            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            stopPlayback();
        }

    }

    // Logic for VAST
    private void playWithVast() {

        // The view gets the player before the fetch, so the ad shows as soon as the callback
        // prepares it.
        player = getOrCreatePlayer();
        playerView.setPlayer(player);

        // If vast response already parsed, no need to fetch and parse again just play
        if (vastByType.get(currentType) != null) {
            vastModel = vastByType.get(currentType);
            MediaSource ad = buildMediaSource(vastModel.getPickedMediaFileURL());
            player.prepare(ad);
            startProgressTimer();
        } else {

            // Parse vast url and serve the selected media file in the player
            String vastUrl = VastTools.correctVastUrl(source.getVideoUrls().get(currentType));
            VastTools.parseVast(this, vastUrl, new Observer() {
                @Override
                public void update(Observable observable, final Object vast) {

                    // parseVast calls back on its worker thread, so the work is posted to the main
                    // thread, where the views and the player are used.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Back may have released the player while the ad was fetched.
                            if (isFinishing()) return;
                            try {
                                // Save model
                                vastModel = (VASTModel) vast;

                                // Fire impressions
                                fireImpressions();
                                vastByType.put(currentType, vastModel);

                                // Check if skip
                                if (VastTools.isSkipVast(vastModel)) {
                                    // A skip ends the slot at once without preparing any media, so
                                    // the next slot starts.
                                    onPlayerStateChanged(true, ExoPlayer.STATE_ENDED);
                                } else {
                                    MediaSource ad = buildMediaSource(vastModel.getPickedMediaFileURL());
                                    player.prepare(ad);
                                    startProgressTimer();
                                    fireTrackingEvent(TRACKING_EVENTS_TYPE.fullscreen);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(VideoPlayerActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                // An ad that can't be played ends its slot, so playback goes on.
                                onPlayerStateChanged(true, ExoPlayer.STATE_ENDED);
                            }
                        }
                    });

                }
            });
        }

    }

    private boolean isContent() {
        return currentType == VideoType.Content;
    }

    private boolean isAd() {
        return !isContent();
    }

    /**
     * Text shows only during an ad whose VAST has an Android Prompt. For content, getOverlayText
     * may read the last ad's model or a null one, but the overlay is hidden either way.
     */
    private void showOverlay() {

        handler.post(new Runnable() {
            @Override
            public void run() {

                boolean isAd = isAd();
                String overlayText = VastTools.getOverlayText(vastModel);
                if (isAd && !TextUtils.isEmpty(overlayText)) {
                    overlayView.setVisibility(View.VISIBLE);
                    overlayView.setText(overlayText);
                } else {
                    overlayView.setVisibility(View.GONE);
                }

            }
        });

    }

    /**
     * shouldPlayVr flips on each call, so successive taps alternate between play and pause.
     */
    private void toggleVrPlayback() {
        if (shouldPlayVr) vrVideoView.playVideo();
        else vrVideoView.pauseVideo();
        shouldPlayVr = !shouldPlayVr;
    }

    // region Tracking events & tools

    private void cancelProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    private void startProgressTimer() {
        // Any earlier timer is cancelled first, so only one task polls at a time.
        cancelProgressTimer();
        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long percentage;
                try {
                    long current = player.getCurrentPosition();
                    // A position of 0 means playback hasn't moved yet; returning here keeps
                    // "start" from firing before the ad is under way.
                    if (current == 0) return;
                    long duration = player.getDuration();
                    // For example, 15000 ms into a 60000 ms ad gives 25. A zero duration throws
                    // ArithmeticException, and the catch then cancels this task.
                    percentage = (current * 100) / duration;
                } catch (Exception e) {
                    e.printStackTrace();
                    cancel();
                    return;
                }
                // Each tick moves at most one quarter: at 0 "start" fires, at 25 nothing fires, at
                // 50 "midpoint" fires, and at 75 the timer is cancelled. progressQuartile then
                // stays at 4 until the slot's end resets it.
                if (percentage >= progressQuartile * 25) {
                    if (progressQuartile == 0) fireTrackingEvent(TRACKING_EVENTS_TYPE.start);
                    else if (progressQuartile == 2) fireTrackingEvent(TRACKING_EVENTS_TYPE.midpoint);
                    else if (progressQuartile == 3) cancelProgressTimer();
                    progressQuartile++;
                }
            }
        }, 0, 250);
    }

    /**
     * Does nothing before any VAST model exists; fireUrls ignores a null list for an event.
     */
    private void fireTrackingEvent(TRACKING_EVENTS_TYPE event) {
        if (vastModel == null) return;
        MLog.d(TAG, "processEvent eventName=" + event.name());
        VastTools.fireUrls(vastModel.getTrackingUrls().get(event));
    }

    private void fireImpressions() {
        if (vastModel == null) return;
        MLog.d(TAG, "processImpressions");
        VastTools.fireUrls(vastModel.getImpressions());
    }

    private void fireErrorEvents() {
        if (vastModel == null) return;
        MLog.d(TAG, "processErrorEvent");
        VastTools.fireUrls(vastModel.getErrorUrl());
    }

    /**
     * Pings the click-tracking URLs, then opens the click-through target outside the app. The
     * touch listener returns false, so the touch is not consumed.
     */
    private void handleClickThrough() {
        if (vastModel == null) return;
        MLog.d(TAG, "processClickThroughEvent");
        String clickThroughUrl = vastModel.getVideoClicks().getClickThrough();
        VastTools.fireUrls(vastModel.getVideoClicks().getClickTracking());
        UrlTools.openUrlExternally(this, clickThroughUrl);
    }

    // endregion

    class VrEventListener extends VrVideoEventListener {

        @Override
        public void onLoadSuccess() {
            progressBar.setVisibility(View.GONE);
        }

        /**
         * A 360 load error ends the whole run, not just the content slot.
         */
        @Override
        public void onLoadError(String errorMessage) {
            Toast.makeText(VideoPlayerActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            stopPlayback();
        }

        /**
         * VR completion goes through the same end-of-slot path as ExoPlayer's STATE_ENDED.
         */
        @Override
        public void onCompletion() {
            onPlayerStateChanged(true, ExoPlayer.STATE_ENDED);
        }

        @Override
        public void onClick() {
            toggleVrPlayback();
        }

    }

}
