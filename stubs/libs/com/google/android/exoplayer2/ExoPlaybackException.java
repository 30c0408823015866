// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): the error a player reports through ExoPlayer.EventListener.onPlayerError.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;
    public static final int TYPE_UNEXPECTED = 2;

    /** One of the TYPE_* values. */
    public final int type;

    private ExoPlaybackException(int type, Throwable cause) {
        super(cause);
        this.type = type;
    }

    /** An error while loading the media. */
    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }

    /** The renderer's error; only meaningful when type is TYPE_RENDERER. */
    public Exception getRendererException() {
        // Unchecked here; ExoPlayer's throws IllegalStateException unless type is TYPE_RENDERER.
        return (Exception) getCause();
    }
}
