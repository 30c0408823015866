// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): several sources played one after the other.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.C;

import java.io.IOException;

public final class ConcatenatingMediaSource implements MediaSource {

    private final MediaSource[] mediaSources;

    public ConcatenatingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources;
    }

    /** Loads every source; the duration is their sum, unknown if any is unknown. */
    @Override
    public long load() throws IOException {
        long total = 0;
        for (MediaSource source : mediaSources) {
            long duration = source.load();
            total = (total == C.TIME_UNSET || duration == C.TIME_UNSET) ? C.TIME_UNSET : total + duration;
        }
        return total;
    }
}
