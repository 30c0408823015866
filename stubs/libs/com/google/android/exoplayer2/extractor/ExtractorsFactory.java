// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): what makes the media container parsers; nothing is parsed here.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
