// Stand-in for ExoPlayer 2.0.x (no media is decoded or played): a silent player that loads the media, reports states and keeps a clock-driven position.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.metadata.id3.Id3Frame;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Events go to the listeners on the Looper of the thread that created the player, after the
 * call that caused them returns. The position and duration may be read from any thread.
 */
public final class SimpleExoPlayer implements ExoPlayer {

    private final Handler handler;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = C.TIME_UNSET;
    private Timeline timeline;
    // The position was positionMs at clock time positionTimeMs; it advances from there while running.
    private long positionMs;
    private long positionTimeMs;
    // Bumped by prepare, stop and release, so that the result of an older load is dropped.
    private int loadId;

    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            synchronized (SimpleExoPlayer.this) {
                if (isRunning() && getCurrentPosition() >= durationMs) {
                    setState(STATE_ENDED);
                } else {
                    scheduleEnd();
                }
            }
        }
    };

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    // Nothing is rendered and no metadata is read, so these listeners would never be called.
    public void setAudioDebugListener(AudioRendererEventListener listener) {
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
    }

    public void setId3Output(MetadataRenderer.Output<List<Id3Frame>> output) {
    }

    /**
     * Fetches the media on a background thread: BUFFERING now, then READY (with the duration
     * known for an HLS playlist), or onPlayerError followed by IDLE when the fetch fails.
     */
    public synchronized void prepare(final MediaSource mediaSource, boolean resetPosition, boolean resetTimeline) {
        final int id = ++loadId;
        holdPosition();
        if (resetPosition) {
            positionMs = 0;
        }
        if (resetTimeline) {
            durationMs = C.TIME_UNSET;
            timeline = null;
        }
        setState(STATE_BUFFERING);
        new Thread("ExoPlayer:Loader") {
            @Override
            public void run() {
                long duration = C.TIME_UNSET;
                IOException error = null;
                try {
                    duration = mediaSource.load();
                } catch (IOException e) {
                    error = e;
                } catch (RuntimeException e) {
                    error = new IOException(e);
                }
                final long loadedDuration = duration;
                final IOException loadError = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoaded(id, loadedDuration, loadError);
                    }
                });
            }
        }.start();
    }

    private synchronized void onLoaded(int id, long duration, IOException error) {
        if (id != loadId) {
            return;
        }
        if (error != null) {
            final ExoPlaybackException exception = ExoPlaybackException.createForSource(error);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(exception);
                    }
                }
            });
            setState(STATE_IDLE);
        } else {
            durationMs = duration;
            // onTimelineChanged is never sent here; the real player sends it when the timeline
            // changes.
            timeline = new Timeline(duration != C.TIME_UNSET);
            setState(STATE_READY);
        }
    }

    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            holdPosition();
            this.playWhenReady = playWhenReady;
            notifyState();
            scheduleEnd();
        }
    }

    public synchronized int getPlaybackState() {
        return playbackState;
    }

    /**
     * Always 0 here, unlike the real player, which gives the index of the window playing.
     */
    public int getCurrentWindowIndex() {
        return 0;
    }

    /** Null until the media is loaded. */
    public synchronized Timeline getCurrentTimeline() {
        return timeline;
    }

    public synchronized long getDuration() {
        return durationMs;
    }

    public synchronized long getCurrentPosition() {
        long position = positionMs;
        if (isRunning()) {
            position += SystemClock.elapsedRealtime() - positionTimeMs;
        }
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    /**
     * Seeks to 0 here; the real player uses the window's default position, which for live media
     * need not be 0.
     */
    public void seekToDefaultPosition(int windowIndex) {
        seekTo(0);
    }

    /**
     * The window index is ignored; the real player seeks within that window.
     */
    public void seekTo(int windowIndex, long positionMs) {
        seekTo(positionMs);
    }

    /** Seeking back from ENDED makes the media READY again. */
    public synchronized void seekTo(long positionMs) {
        this.positionMs = Math.max(0, durationMs == C.TIME_UNSET ? positionMs : Math.min(positionMs, durationMs));
        positionTimeMs = SystemClock.elapsedRealtime();
        if (playbackState == STATE_ENDED && this.positionMs < durationMs) {
            setState(STATE_READY);
        } else {
            scheduleEnd();
        }
    }

    /** Drops the media being loaded; the player goes IDLE until prepared again. */
    public synchronized void stop() {
        loadId++;
        setState(STATE_IDLE);
    }

    /** No event is sent after this. */
    public synchronized void release() {
        loadId++;
        holdPosition();
        playbackState = STATE_IDLE;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    private boolean isRunning() {
        return playWhenReady && playbackState == STATE_READY;
    }

    // Takes the current position as the new base, before anything that starts or stops the clock.
    private void holdPosition() {
        positionMs = getCurrentPosition();
        positionTimeMs = SystemClock.elapsedRealtime();
    }

    private void setState(int state) {
        holdPosition();
        playbackState = state;
        notifyState();
        scheduleEnd();
    }

    private void notifyState() {
        final boolean pwr = playWhenReady;
        final int state = playbackState;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(pwr, state);
                }
            }
        });
    }

    // While running with a known duration, checks for the end when the position should reach it.
    private void scheduleEnd() {
        handler.removeCallbacks(endCheck);
        if (isRunning() && durationMs != C.TIME_UNSET) {
            handler.postDelayed(endCheck, Math.max(0, durationMs - getCurrentPosition()));
        }
    }
}
