// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): a track selector that maps tracks to renderers.
package com.google.android.exoplayer2.trackselection;

public abstract class MappingTrackSelector extends TrackSelector<MappingTrackSelector.MappedTrackInfo> {

    public static final class MappedTrackInfo {
        private MappedTrackInfo() {
        }
    }
}
