// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): the default container parsers.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
