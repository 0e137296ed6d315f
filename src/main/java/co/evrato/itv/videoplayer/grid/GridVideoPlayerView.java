package co.evrato.itv.videoplayer.grid;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.evrato.itv.videoplayer.R;
import co.evrato.mercury.views.AspectRatioTextureView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.List;

/**
 * A {@link FrameLayout} that renders ExoPlayer video on an
 * {@link AspectRatioTextureView}, with a mute toggle and optional
 * shutter and gradient views. Also takes care of swapping the
 * texture view in and out of the ExoPlayer.
 */
public class GridVideoPlayerView extends FrameLayout
{

    /**
     * One instance per view, so exactly these registrations can be removed when the player moves
     * to another view.
     */
    final class PlayerEventListener implements ExoPlayer.EventListener, SimpleExoPlayer.VideoListener,
            TextRenderer.Output
    {

        private PlayerEventListener()
        {
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest)
        {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
        {

        }

        @Override
        public void onLoadingChanged(boolean isLoading)
        {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
        {
            // The video loops. Each time it reaches the end, onVideoStop is reported, with the
            // progress at the end, before playback continues from the default position.
            if (playbackState == ExoPlayer.STATE_ENDED) {
                // Video has stopped to play, notify it.
                if (videoListener != null) {
                    videoListener.onVideoStop(getVideoTitle(), player.getDuration(),
                            getProgressPercent());
                }
                // Loop: restart from the default position
                player.seekToDefaultPosition();
                player.setPlayWhenReady(true);
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error)
        {

        }

        @Override
        public void onPositionDiscontinuity()
        {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
        {

        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                float pixelWidthHeightRatio)
        {
            // The ratio is height over width, so 1920x1080 gives 0.5625. The view is reset to fill
            // its parent on every size change.
            surfaceView.setAspectRatio(
                    ((float) height) / ((float) width));
            setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onRenderedFirstFrame()
        {
            // Hide shutter to reveal video underneath, if there's any
            if (shutterView != null) {
                shutterView.setVisibility(View.INVISIBLE);
            }
            if (gradientView != null) {
                gradientView.setVisibility(View.INVISIBLE);
            }
            // The mute button appears only once a frame has rendered.
            muteView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onCues(List<Cue> cues)
        {

        }
    }

    /**
     * A Listener that can be set with {@link #setVideoListener(VideoListener)} for tracking video status.
     */
    public interface VideoListener
    {

        /**
         * Called when video playback has stopped.
         * @param duration The duration of the video.
         */
        void onVideoStop(String title, long duration, float progressPercent);

        /**
         * Called when the video is muted/unmuted.
         * @param mute true to mute the video, false to unmute it.
         */
        void onToggleMute(String title, boolean mute);
    }

    private final ImageView muteView;
    private final AspectRatioTextureView surfaceView;

    private SimpleExoPlayer player;
    private View shutterView;
    private View gradientView;
    private VideoListener videoListener;
    private final GridVideoPlayerView.PlayerEventListener eventListener;
    private String videoTitle;

    public GridVideoPlayerView(Context context)
    {
        this(context, null);
    }

    public GridVideoPlayerView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public GridVideoPlayerView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.grid_video_player_view, this);
        eventListener = new PlayerEventListener();
        // Children get focus first. This view takes the focus asked for in startPlayback only when
        // no child wants it.
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        surfaceView = (AspectRatioTextureView) findViewById(R.id.surface_view);
        muteView = (ImageView) findViewById(R.id.mute_view);
        muteView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Volume 0 means muted, so a click unmutes. Any other volume mutes. A view whose
                // player has moved on to another item has nothing to mute.
                if (player != null) toggleMute(player.getVolume() != 0, true);
            }
        });
    }

    public void setVideoListener(VideoListener listener)
    {
        this.videoListener = listener;
    }

    /**
     * A player must be attached. Only changes made by the user reach the listener, so the
     * automatic mute at playback start is not reported.
     */
    public void toggleMute(boolean mute, boolean byUser)
    {
        muteView.setImageResource(mute ? R.drawable.ic_volume_off : R.drawable.ic_volume_on);
        player.setVolume(mute ? 0 : 1);

        if (videoListener != null && byUser) {
            videoListener.onToggleMute(videoTitle, mute);
        }
    }

    /**
     * Switches the view targeted by a given {@link SimpleExoPlayer}.
     *
     * @param player       The player whose target view is being switched.
     * @param oldPlayerView The old view to detach from the player.
     * @param newPlayerView The new view to attach to the player.
     */
    public static void switchTargetView(@NonNull SimpleExoPlayer player,
            @Nullable GridVideoPlayerView oldPlayerView, @Nullable GridVideoPlayerView newPlayerView)
    {
        // Switching to the same view does nothing, so its listeners are never registered twice.
        if (oldPlayerView == newPlayerView) {
            return;
        }
        // Detach the player from the old view, then attach it to the new one.
        if (oldPlayerView != null) {
            oldPlayerView.setPlayer(null);
        }
        if (newPlayerView != null) {
            newPlayerView.setPlayer(player);
        }
    }

    private void setPlayer(SimpleExoPlayer player)
    {
        // Setting the same player again returns early and does not add its listeners a second
        // time.
        if (this.player == player) {
            return;
        }
        // All four registrations are removed, so the old player no longer drives this view's
        // texture, size or shutter.
        if (this.player != null) {
            this.player.removeListener(eventListener);
            this.player.clearTextOutput(eventListener);
            this.player.clearVideoListener(eventListener);
            this.player.clearVideoTextureView(surfaceView);
        }
        this.player = player;
        // The shutter and gradient cover the texture until onRenderedFirstFrame hides them.
        if (shutterView != null) {
            shutterView.setVisibility(View.VISIBLE);
        }
        if (gradientView != null) {
            gradientView.setVisibility(View.VISIBLE);
        }

        if (player != null) {
            player.setVideoTextureView(surfaceView);
            player.setVideoListener(eventListener);
            player.setTextOutput(eventListener);
            player.addListener(eventListener);
            if (videoListener != null) {
                // Attaching also reports onVideoStop, using the attached player's duration and
                // position at that moment.
                videoListener.onVideoStop(videoTitle, player.getDuration(), getProgressPercent());
            }
        }
    }

    public AspectRatioTextureView getVideoSurfaceView()
    {
        return surfaceView;
    }

    private float getProgressPercent()
    {
        // For example, 15000 ms of 60000 ms gives 25. Without a player it gives 0.
        return player != null ? 100f * player.getCurrentPosition() / player.getDuration() : 0;
    }

    public void setShutterView(View shutterView)
    {
        this.shutterView = shutterView;
    }

    public void setBottomGradientView(View gradientView)
    {
        this.gradientView = gradientView;
    }

    public String getVideoTitle()
    {
        return videoTitle;
    }

    public void setVideoTitle(String videoTitle)
    {
        this.videoTitle = videoTitle;
    }

    public void changeShutterVisibility(boolean visible)
    {
        if (shutterView != null) {
            shutterView.setVisibility(visible ? VISIBLE : INVISIBLE);
        }
        if (gradientView != null) {
            gradientView.setVisibility(visible ? VISIBLE : INVISIBLE);
        }

        // Only showing the shutter counts as a stop. This path needs a player attached.
        if (visible && videoListener != null) {
            videoListener.onVideoStop(getVideoTitle(), player.getDuration(),
                    getProgressPercent());
        }
    }
}
