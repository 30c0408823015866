// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): a piece of media the player can prepare.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /**
     * Stand-in only: fetches the media (called on a background thread) and returns its duration
     * in ms, or C.TIME_UNSET when it is not known. An IOException is a load error.
     */
    long load() throws IOException;
}
