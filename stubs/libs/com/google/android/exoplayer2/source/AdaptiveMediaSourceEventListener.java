// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): adaptive source load events; none is sent here.
package com.google.android.exoplayer2.source;

public interface AdaptiveMediaSourceEventListener {
}
