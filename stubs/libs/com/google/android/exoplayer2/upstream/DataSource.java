// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): a source of media data.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {

    interface Factory {
        DataSource createDataSource();
    }

    /** Stand-in only: opens the data at uri; the caller closes the stream. */
    InputStream open(Uri uri) throws IOException;
}
