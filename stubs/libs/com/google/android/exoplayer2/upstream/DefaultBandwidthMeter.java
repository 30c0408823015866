// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): the default bandwidth meter.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {
}
