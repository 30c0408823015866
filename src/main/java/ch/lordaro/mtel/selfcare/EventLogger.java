/*
 * Writes one debug line per player event under the "DTag" tag, each prefixed with "EventLogger: ".
 * It implements the player, renderer, adaptive-source, track-selector and metadata listener
 * interfaces, so one instance can fill every listener slot. Of these, only the player and
 * track-selection callbacks are shown here. Most lines carry the session time, measured from
 * construction on the elapsed-realtime clock. Player errors go to the error log with their
 * exception.
 */
package ch.lordaro.mtel.selfcare;

import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.metadata.id3.Id3Frame;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelections;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.List;
import java.util.Locale;

/**
 * Logs the player's events. Player hands it to every listener slot of the player, so it takes
 * all of their types; each line carries the seconds since this logger was made.
 */
public class EventLogger implements ExoPlayer.EventListener, AudioRendererEventListener,
        VideoRendererEventListener, AdaptiveMediaSourceEventListener,
        TrackSelector.EventListener<MappingTrackSelector.MappedTrackInfo>, MetadataRenderer.Output<List<Id3Frame>> {

    /**
     * Elapsed-realtime stamp taken at construction. That clock keeps counting through deep sleep
     * and ignores wall-clock changes, so session times only grow.
     */
    private final long startTimeMs;

    public EventLogger() {
        startTimeMs = SystemClock.elapsedRealtime();
    }

    // ExoPlayer.EventListener

    @Override
    public void onLoadingChanged(boolean isLoading) {
        DLog("loading [" + isLoading + "]");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        DLog("state [" + getSessionTimeString() + ", " + playWhenReady + ", " + getStateString(playbackState) + "]");
    }

    @Override
    public void onPositionDiscontinuity() {
        DLog("positionDiscontinuity");
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        DLog("timelineChanged [" + getSessionTimeString() + "]");
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Error level with the exception passed along, so the stack trace lands in the log next to
        // the session time.
        Log.e("DTag", "EventLogger: playerFailed [" + getSessionTimeString() + "]", e);
    }

    // TrackSelector.EventListener

    @Override
    public void onTrackSelectionsChanged(TrackSelections<? extends MappingTrackSelector.MappedTrackInfo> trackSelections) {
        DLog("tracksChanged [" + getSessionTimeString() + "]");
    }

    private String getSessionTimeString() {
        // Seconds since construction with two decimals, e.g. 1234 ms gives "1.23". Locale.US keeps
        // the decimal separator a dot whatever the device locale is.
        return String.format(Locale.US, "%.2f", (SystemClock.elapsedRealtime() - startTimeMs) / 1000f);
    }

    /**
     * Maps a playback state constant to one letter so state lines stay short. Any value outside
     * the four known states prints "?".
     */
    private static String getStateString(int state) {
        switch (state) {
            case ExoPlayer.STATE_BUFFERING:
                return "B";
            case ExoPlayer.STATE_ENDED:
                return "E";
            case ExoPlayer.STATE_IDLE:
                return "I";
            case ExoPlayer.STATE_READY:
                return "R";
            default:
                return "?";
        }
    }

    private void DLog(String message) {
        Log.d("DTag", "EventLogger: " + message);
    }
}
