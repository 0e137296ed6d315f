package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer 2's track groups, which the listeners receive.
 */
public class TrackGroupArray {
}
