// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): estimates bandwidth; the stand-in measures none.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
