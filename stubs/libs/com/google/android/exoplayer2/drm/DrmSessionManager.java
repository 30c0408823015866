// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): DRM sessions; protected media is not supported.
package com.google.android.exoplayer2.drm;

public interface DrmSessionManager<T> {
}
