package com.google.android.exoplayer2.text;

import java.util.List;

/**
 * Stand-in for ExoPlayer 2's text renderer, for its output type.
 */
public final class TextRenderer {

    public interface Output {
        void onCues(List<Cue> cues);
    }

    private TextRenderer() {
    }
}
