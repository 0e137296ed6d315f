package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer 2's media source type.
 */
public interface MediaSource {
}
