package com.google.android.exoplayer2.text;

/**
 * Stand-in for ExoPlayer 2's subtitle cue.
 */
public class Cue {
}
