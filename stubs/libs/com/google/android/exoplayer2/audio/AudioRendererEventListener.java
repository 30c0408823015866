// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): audio renderer events; nothing is rendered, so none is sent.
package com.google.android.exoplayer2.audio;

public interface AudioRendererEventListener {
}
