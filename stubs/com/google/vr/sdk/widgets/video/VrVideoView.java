package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Stand-in for Google VR's 360 video view. It renders nothing: a loaded video reports success,
 * then "plays" for a nominal ten seconds of clock time while playing, and reports its completion;
 * a tap reports a click.
 */
public class VrVideoView extends FrameLayout {

    /**
     * Every video lasts this long here, whatever its file.
     */
    private static final long NOMINAL_DURATION_MS = 10000;

    public static class Options {
        public static final int FORMAT_DEFAULT = 1;
        public static final int FORMAT_HLS = 2;
        public static final int TYPE_MONO = 1;

        public int inputFormat = FORMAT_DEFAULT;
        public int inputType = TYPE_MONO;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private VrVideoEventListener listener = new VrVideoEventListener();
    private boolean loaded;
    private long position;
    private long playingSince;

    private final Runnable complete = new Runnable() {
        @Override
        public void run() {
            playingSince = 0;
            position = NOMINAL_DURATION_MS;
            listener.onCompletion();
        }
    };

    public VrVideoView(Context context) {
        super(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                listener.onClick();
            }
        });
    }

    /**
     * Like the two setters after it, this changes nothing, since nothing is drawn.
     */
    public void setFullscreenButtonEnabled(boolean enabled) {
    }

    public void setInfoButtonEnabled(boolean enabled) {
    }

    public void setTransitionViewEnabled(boolean enabled) {
    }

    public void setEventListener(VrVideoEventListener listener) {
        this.listener = listener;
    }

    public void loadVideo(Uri uri, Options options) throws IOException {
        if (uri == null || uri.getPath() == null)
            throw new IOException("No video to load");
        loaded = true;
        position = 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoadSuccess();
                playVideo();
            }
        });
    }

    public void playVideo() {
        if (loaded && playingSince == 0 && position < NOMINAL_DURATION_MS) {
            playingSince = SystemClock.uptimeMillis();
            // Completion is due after the time left: paused at 4000 ms, a later play fires it 6000
            // ms on.
            handler.postDelayed(complete, NOMINAL_DURATION_MS - position);
        }
    }

    public void pauseVideo() {
        if (playingSince > 0) {
            position += SystemClock.uptimeMillis() - playingSince;
            playingSince = 0;
            handler.removeCallbacks(complete);
        }
    }

    public void resumeRendering() {
    }

    public void pauseRendering() {
    }

    public void shutdown() {
        pauseVideo();
        loaded = false;
    }
}
