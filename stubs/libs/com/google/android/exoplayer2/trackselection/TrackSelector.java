// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): selects tracks; the stand-in has none, so listeners are never called.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector<T> {

    public interface EventListener<T> {
        void onTrackSelectionsChanged(TrackSelections<? extends T> trackSelections);
    }

    public final void addListener(EventListener<? super T> listener) {
    }
}
