package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2's track selector. There are no tracks to select.
 */
public class DefaultTrackSelector {
}
