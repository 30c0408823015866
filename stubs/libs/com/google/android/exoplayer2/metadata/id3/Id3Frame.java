// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): an ID3 tag frame type.
package com.google.android.exoplayer2.metadata.id3;

public abstract class Id3Frame {
}
