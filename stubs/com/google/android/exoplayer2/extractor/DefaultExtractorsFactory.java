package com.google.android.exoplayer2.extractor;

/**
 * Stand-in for ExoPlayer 2's extractors factory. Nothing is extracted here.
 */
public class DefaultExtractorsFactory {
}
