// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): listens to data transfers; none are reported here.
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {
}
