package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's Timeline, which the listeners receive.
 */
public class Timeline {
}
