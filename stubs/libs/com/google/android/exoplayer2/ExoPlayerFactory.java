// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): creates players.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /** The player reports its events on the Looper of the calling thread (else the main Looper). */
    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector<?> trackSelector,
            LoadControl loadControl, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
            boolean preferExtensionDecoders) {
        // All arguments are ignored here; the real factory uses them.
        return new SimpleExoPlayer();
    }
}
