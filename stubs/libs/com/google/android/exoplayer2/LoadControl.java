// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): what controls buffering; the stand-in buffers nothing.
package com.google.android.exoplayer2;

public interface LoadControl {
}
