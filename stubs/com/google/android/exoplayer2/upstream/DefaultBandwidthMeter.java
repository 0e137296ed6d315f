package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2's bandwidth meter. Nothing is transferred here.
 */
public class DefaultBandwidthMeter {
}
