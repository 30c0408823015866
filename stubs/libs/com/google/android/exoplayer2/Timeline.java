// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): the prepared media as one window.
package com.google.android.exoplayer2;

public final class Timeline {

    private final boolean seekable;

    Timeline(boolean seekable) {
        this.seekable = seekable;
    }

    /** The stand-in has a single window, so windowIndex is ignored. */
    public Window getWindow(int windowIndex, Window window) {
        window.isSeekable = seekable;
        return window;
    }

    public static final class Window {
        public boolean isSeekable;
    }
}
