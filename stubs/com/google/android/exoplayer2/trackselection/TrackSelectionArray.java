package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2's track selections, which the listeners receive.
 */
public class TrackSelectionArray {
}
