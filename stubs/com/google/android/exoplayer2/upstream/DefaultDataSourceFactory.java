package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2's data source factory. Nothing is loaded here.
 */
public class DefaultDataSourceFactory {

    /**
     * All arguments are ignored.
     */
    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter listener) {
    }
}
