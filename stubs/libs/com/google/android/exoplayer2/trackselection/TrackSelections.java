// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): the tracks selected for each renderer.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelections<T> {

    private TrackSelections() {
    }
}
