package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's PlaybackParameters, which the listeners receive.
 */
public class PlaybackParameters {
}
