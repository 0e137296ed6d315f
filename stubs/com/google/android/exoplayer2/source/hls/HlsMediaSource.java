package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/**
 * Stand-in for ExoPlayer 2's HLS media source.
 */
public class HlsMediaSource implements MediaSource {

    public interface EventListener {
    }

    /**
     * All arguments are ignored, and no playlist is fetched.
     */
    public HlsMediaSource(Uri uri, DefaultDataSourceFactory dataSourceFactory, Handler eventHandler, EventListener eventListener) {
    }
}
