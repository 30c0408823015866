// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): the metadata output type; no metadata is read, so none is sent.
package com.google.android.exoplayer2.metadata;

public final class MetadataRenderer {

    private MetadataRenderer() {
    }

    public interface Output<T> {
    }
}
