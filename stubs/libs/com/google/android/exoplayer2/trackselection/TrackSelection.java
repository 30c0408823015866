// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): a selection of tracks.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
