// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): a plain media file (e.g. MP3) over HTTP: the stand-in checks that it is served.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

public final class ExtractorMediaSource implements MediaSource {

    /** Load error listener; the stand-in reports errors through the player only. */
    public interface EventListener {
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    /**
     * Extractors, handler and listener are ignored here; the real source uses them.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            ExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    /** Opens the URL and reads its first byte; the file is not parsed, so its duration is unknown. */
    @Override
    public long load() throws IOException {
        InputStream in = dataSourceFactory.createDataSource().open(uri);
        try {
            if (in.read() < 0) {
                throw new IOException("Empty media at " + uri);
            }
        } finally {
            in.close();
        }
        return C.TIME_UNSET;
    }
}
