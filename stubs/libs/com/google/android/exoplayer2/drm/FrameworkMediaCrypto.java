// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): the platform's media crypto type.
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto {
}
