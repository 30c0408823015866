// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): video renderer events; nothing is rendered, so none is sent.
package com.google.android.exoplayer2.video;

public interface VideoRendererEventListener {
}
