package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.text.TextRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2's player. It decodes and renders nothing: a prepared media "plays" for
 * a nominal ten seconds of clock time while playWhenReady is set. It reports its states to the
 * listeners on the main thread, READY once prepared, then ENDED when that time has run.
 */
public class SimpleExoPlayer implements ExoPlayer {

    private static final long NOMINAL_DURATION_MS = 10000;

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new ArrayList<>();
    private VideoListener videoListener;
    private MediaSource media;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long position;
    private long playingSince;
    private float volume = 1;

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            position = NOMINAL_DURATION_MS;
            playingSince = 0;
            setState(STATE_ENDED);
        }
    };

    public void prepare(MediaSource mediaSource) {
        media = mediaSource;
        position = 0;
        playingSince = 0;
        handler.removeCallbacks(end);
        setState(STATE_BUFFERING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (media == null)
                    return;
                setState(STATE_READY);
                if (videoListener != null) {
                    // The size is fixed here, whereas ExoPlayer reports the decoded video's own
                    // size.
                    videoListener.onVideoSizeChanged(1280, 720, 0, 1f);
                    videoListener.onRenderedFirstFrame();
                }
                play();
            }
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady)
            return;
        position = getCurrentPosition();
        playingSince = 0;
        handler.removeCallbacks(end);
        this.playWhenReady = playWhenReady;
        play();
        for (EventListener listener : new ArrayList<>(listeners))
            listener.onPlayerStateChanged(playWhenReady, state);
    }

    private void play() {
        if (playWhenReady && state == STATE_READY) {
            playingSince = SystemClock.uptimeMillis();
            handler.postDelayed(end, NOMINAL_DURATION_MS - position);
        }
    }

    private void setState(int state) {
        this.state = state;
        for (EventListener listener : new ArrayList<>(listeners))
            listener.onPlayerStateChanged(playWhenReady, state);
    }

    public long getCurrentPosition() {
        return playingSince > 0 ? Math.min(NOMINAL_DURATION_MS, position + SystemClock.uptimeMillis() - playingSince) : position;
    }

    public long getDuration() {
        // The duration is fixed even when nothing is prepared, whereas ExoPlayer gives
        // C.TIME_UNSET while the duration is unknown.
        return NOMINAL_DURATION_MS;
    }

    public void seekToDefaultPosition() {
        position = 0;
        handler.removeCallbacks(end);
        // The state goes from ENDED to READY here with no listener call, whereas ExoPlayer reports
        // the state change.
        if (state == STATE_ENDED)
            state = STATE_READY;
        playingSince = 0;
        play();
    }

    public void stop() {
        media = null;
        handler.removeCallbacks(end);
        playingSince = 0;
        setState(STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Ignored here: nothing is drawn to the view, and no cues ever reach a text output below.
     */
    public void setVideoTextureView(TextureView textureView) {
    }

    public void clearVideoTextureView(TextureView textureView) {
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void clearVideoListener(VideoListener listener) {
        if (videoListener == listener)
            videoListener = null;
    }

    public void setTextOutput(TextRenderer.Output output) {
    }

    public void clearTextOutput(TextRenderer.Output output) {
    }
}
