// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): an HLS stream: the stand-in reads the playlist for its duration.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class HlsMediaSource implements MediaSource {

    private final Uri manifestUri;
    private final DataSource.Factory dataSourceFactory;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
            AdaptiveMediaSourceEventListener eventListener) {
        this.manifestUri = manifestUri;
        this.dataSourceFactory = dataSourceFactory;
    }

    /**
     * The duration is the sum of the #EXTINF lines of the playlist at the URL; C.TIME_UNSET when
     * the URL serves no playlist (no #EXTM3U first line) or one without #EXTINF lines.
     */
    @Override
    public long load() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                dataSourceFactory.createDataSource().open(manifestUri), "UTF-8"));
        try {
            String line = reader.readLine();
            if (line == null || !line.trim().startsWith("#EXTM3U")) {
                return C.TIME_UNSET;
            }
            double seconds = 0;
            boolean found = false;
            // A master playlist has no #EXTINF lines, so it gives C.TIME_UNSET; the real source
            // fetches its variant playlists.
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    String value = line.substring(8, comma < 0 ? line.length() : comma).trim();
                    try {
                        seconds += Double.parseDouble(value);
                        found = true;
                    } catch (NumberFormatException e) {
                        throw new IOException("Bad #EXTINF line: " + line, e);
                    }
                }
            }
            return found ? Math.round(seconds * 1000) : C.TIME_UNSET;
        } finally {
            reader.close();
        }
    }
}
