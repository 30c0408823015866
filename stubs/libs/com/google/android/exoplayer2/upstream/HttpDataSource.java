// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): a data source over HTTP(S).
package com.google.android.exoplayer2.upstream;

public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();
    }
}
