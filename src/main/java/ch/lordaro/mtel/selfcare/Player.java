/*
 * Wraps an ExoPlayer SimpleExoPlayer so callers can stream one MP3 (progressive HTTP) or HLS URL
 * and control its playback. loadStream builds the player, track selector and listeners once, then
 * prepares a media source whenever playerNeedsSource is set. releasePlayer tears the player down
 * after saving its window and position. ExoPlayer reports state changes and errors through the
 * EventListener callbacks; these are mapped to PlayerState and passed to the optional
 * PlayerListener, and an error also marks the source to be prepared again on the next loadStream.
 * The other public methods do nothing, or return 0 or false, when no player exists.
 */
package ch.lordaro.mtel.selfcare;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelections;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.DebugTextViewHelper;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Player to play and stream MP3 and HLS streams.
 */
public class Player implements
        ExoPlayer.EventListener, TrackSelector.EventListener<MappingTrackSelector.MappedTrackInfo> {

    /**
     * Created and given its cookie policy in the static block below.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    /**
     * Static, so every Player instance shares one bandwidth estimate; it feeds both the adaptive
     * video track selection and the HLS data source factory.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the host that sent them.
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private DataSource.Factory mediaDataSourceFactory;
    private SimpleExoPlayer player;
    private MappingTrackSelector trackSelector;
    /**
     * Set when a new player is built and after a playback error, and cleared right after prepare;
     * loadStream prepares a source only while it is true.
     */
    private boolean playerNeedsSource;

    /**
     * While false, as it starts, loadStream skips restoring the saved position and prepare resets
     * both position and state.
     */
    private boolean isTimelineStatic;
    private boolean shouldAutoPlay;
    /**
     * Reflects the last play, pause or stop call made through this class, not the player's own
     * state; releasePlayer leaves it as it was.
     */
    private boolean isPaused;
    /**
     * Window index and position saved by releasePlayer. playerPosition is C.TIME_UNSET when that
     * window was not seekable, and loadStream turns that into a seek to the window's default
     * position.
     */
    private int playerWindow;
    private long playerPosition;
    /**
     * Reused scratch object for Timeline.getWindow; it is created in loadStream, so it exists
     * whenever releasePlayer finds a player.
     */
    private Timeline.Window window;

    private EventLogger eventLogger;
    private SimpleExoPlayerView simpleExoPlayerView;
    private DebugTextViewHelper debugViewHelper;

    private Handler mainHandler;

    private String streamingSongURL;
    private PlayerListener playerListener;

    /**
     * Receives the mapped PlayerState from onPlayerStateChanged and ERROR from onPlayerError; with
     * no listener set, these events are dropped.
     */
    public interface PlayerListener {
        void onStateChanged(PlayerState state);
    }

    /**
     * The view may be null, as with the no-argument constructor; then the player is never attached
     * to a view.
     */
    public Player(SimpleExoPlayerView simpleExoPlayerView) {
        this.simpleExoPlayerView = simpleExoPlayerView;
    }

    public Player() {
        this(null);
    }

    public void setPlayerListener(PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    /**
     * Builds a player only when none exists, and stores the URL only then. While a player lives, a
     * later call ignores its URL argument. If playerNeedsSource is set, as after an error, the
     * call prepares the stored URL again using the new isMp3 value; otherwise it does nothing.
     */
    public void loadStream(Context context, String streamingSongURL, boolean isMp3) {

        if (player == null) {
            this.streamingSongURL = streamingSongURL;

            // The Handler binds to the calling thread's Looper, so this must run on a thread that
            // has one; track selector and HLS events are posted to it.
            mainHandler = new Handler();
            window = new Timeline.Window();
            mediaDataSourceFactory = buildDataSourceFactory(context, true);

            // No extension decoders and no DRM session manager, so only platform MediaCodec
            // decoders and unencrypted content are used.
            boolean preferExtensionDecoders = false;
            DrmSessionManager<FrameworkMediaCrypto> drmSessionManager = null;

            eventLogger = new EventLogger();
            TrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveVideoTrackSelection.Factory(BANDWIDTH_METER);
            // Adaptive selection among video tracks, driven by the shared bandwidth meter; its
            // events go to this class and to the event logger.
            trackSelector = new DefaultTrackSelector(mainHandler, videoTrackSelectionFactory);
            trackSelector.addListener(this);
            trackSelector.addListener(eventLogger);

            // Create a player instance.
            player = ExoPlayerFactory.newSimpleInstance(context, trackSelector, new DefaultLoadControl(), drmSessionManager, preferExtensionDecoders);

            // This class handles state changes and errors; the event logger receives every
            // listener stream, including audio and video debug output and ID3 metadata.
            player.addListener(this);
            player.addListener(eventLogger);
            player.setAudioDebugListener(eventLogger);
            player.setVideoDebugListener(eventLogger);
            player.setId3Output(eventLogger);

            if (simpleExoPlayerView != null) {
                simpleExoPlayerView.setPlayer(player);
            }

            // Restores the position saved by releasePlayer only for a static timeline; a
            // TIME_UNSET position means the old window was not seekable.
            if (isTimelineStatic) {
                if (playerPosition == C.TIME_UNSET) {
                    player.seekToDefaultPosition(playerWindow);
                } else {
                    player.seekTo(playerWindow, playerPosition);
                }
            }

            // Forces the newly built player to be prepared below.
            playerNeedsSource = true;
        }

        // Check if source need to be created
        if (playerNeedsSource) {

            // Parsed from the stored field, not from the argument of this call.
            Uri uri = Uri.parse(streamingSongURL);
            MediaSource mediaSource;

            MediaSource[] mediaSources = new MediaSource[1];
            if (isMp3) {
                // MP3 goes through a plain HTTP factory with a fixed user-agent string and no
                // bandwidth meter, and the extractor source gets no event handler or listener. HLS
                // instead uses mediaDataSourceFactory, which measures bandwidth, and it reports to
                // the event logger.
                DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory("ExoPlayerDemo");
                ExtractorsFactory extractor = new DefaultExtractorsFactory();
                mediaSources[0] = new ExtractorMediaSource(uri, httpDataSourceFactory, extractor, null, null);
            } else {
                mediaSources[0] = new HlsMediaSource(uri, mediaDataSourceFactory, mainHandler, eventLogger);
            }

            // With one element, the single source is used as is; more elements would be played
            // back to back by ConcatenatingMediaSource.
            mediaSource = mediaSources.length == 1 ? mediaSources[0] : new ConcatenatingMediaSource(mediaSources);

            // The two flags are resetPosition and resetState; with isTimelineStatic false both are
            // true, so playback starts from the new source's default position.
            player.prepare(mediaSource, !isTimelineStatic, !isTimelineStatic);
            playerNeedsSource = false;
        }
    }

    private DataSource.Factory buildDataSourceFactory(Context context, boolean useBandwidthMeter) {
        // true selects the shared BANDWIDTH_METER and false passes null, so no bandwidth is
        // measured.
        return buildDataSourceFactory(context, useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    /**
     * DefaultDataSourceFactory serves local file, asset and content URIs itself and hands http(s)
     * URIs to the HTTP factory built below.
     */
    DataSource.Factory buildDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(context, bandwidthMeter,
                buildHttpDataSourceFactory(context, bandwidthMeter));
    }

    HttpDataSource.Factory buildHttpDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter) {
        // Util.getUserAgent combines the app's name and version with the given string and the
        // ExoPlayer library version.
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "ExoPlayerDemo"), bandwidthMeter);
    }

    /**
     * Saves play-when-ready, window and, if seekable, position before release, because a released
     * player can no longer be queried. Clearing player and streamingSongURL makes the next
     * loadStream build a new player and makes isStreamForURLPrepared return false.
     */
    public void releasePlayer() {
        if (player != null) {
            shouldAutoPlay = player.getPlayWhenReady();
            playerWindow = player.getCurrentWindowIndex();
            playerPosition = C.TIME_UNSET;
            Timeline timeline = player.getCurrentTimeline();
            // A window that is not seekable, such as a live HLS window, keeps playerPosition at
            // C.TIME_UNSET.
            if (timeline != null && timeline.getWindow(playerWindow, window).isSeekable) {
                playerPosition = player.getCurrentPosition();
            }

            player.release();
            player = null;
            streamingSongURL = null;
            trackSelector = null;
            eventLogger = null;
        }
    }

    // ExoPlayer.EventListener implementation

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Do nothing.
    }

    /**
     * playWhenReady is ignored, and ExoPlayer calls this when either value changes, so the
     * listener can get the same state twice, for example READY again after pause().
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // ERROR is not produced here; failures arrive through onPlayerError instead, and any
        // unmapped ExoPlayer state becomes UNKNOWN.
        PlayerState state;
        switch (playbackState) {
            case  ExoPlayer.STATE_BUFFERING:
                state = PlayerState.BUFFERING;
                    break;
            case  ExoPlayer.STATE_ENDED:
                state = PlayerState.ENDED;
                break;
            case ExoPlayer.STATE_IDLE:
                state = PlayerState.IDLE;
                break;
            case ExoPlayer.STATE_READY:
                state = PlayerState.READY;
                break;
            default:
                state = PlayerState.UNKNOWN;
                break;
        }
        if (playerListener != null) {
            playerListener.onStateChanged(state);
        }
    }

    @Override
    public void onPositionDiscontinuity() {
        // Do nothing.
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        // Do nothing.
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Only renderer errors caused by decoder initialization are logged, with the first
        // matching reason; source errors and other errors are not logged here.
        if(e.type == ExoPlaybackException.TYPE_RENDERER) {
            Exception cause = e.getRendererException();
            if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                // Special case for decoder initialization failures.
                MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (MediaCodecRenderer.DecoderInitializationException) cause;

                // A null decoderName means no decoder was chosen: the codec query failed, a secure
                // decoder was needed, or no decoder exists for the format. A non-null name means
                // that named decoder failed to start.
                if (decoderInitializationException.decoderName == null) {
                    if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                        Log.e("DTag", "Error: " + decoderInitializationException.getCause());
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        Log.e("DTag", "Error:secureDecoderRequired");
                    } else {
                        Log.e("DTag", "Error:no decoder");
                    }
                } else {
                    Log.e("DTag", "Error:error instantiating decoder");
                }
            }
        }
        // Every error, logged or not, sets this flag, so the next loadStream prepares a source
        // again on the same player.
        playerNeedsSource = true;
        if (playerListener != null) {
            playerListener.onStateChanged(PlayerState.ERROR);
        }
    }

    // TrackSelector.EventListener implementation

    @Override
    public void onTrackSelectionsChanged(TrackSelections<? extends MappingTrackSelector.MappedTrackInfo> trackSelections) {
        // Do nothing.
    }

    public boolean isPlaying() {
        // Also true while paused, buffering or idle; only a missing player or STATE_ENDED gives
        // false.
        return player != null && player.getPlaybackState() != ExoPlayer.STATE_ENDED;
    }

    public void seek(int positionMs) {
        if (player != null) {
            // Both bounds are exclusive, so seek(0) and seeks at or past the end are ignored.
            // While the duration is unknown (C.TIME_UNSET, which is negative), every seek is
            // ignored.
            if (positionMs > 0 && positionMs < player.getDuration()) {
                player.seekTo(positionMs);
            }
        }
    }

    public void play() {
        if (player != null) {
            player.setPlayWhenReady(true);
            isPaused = false;
        }
    }

    public void stop() {
        if (player != null) {
            // stop() moves the player to IDLE, and seekTo(0) then rewinds to the start of the
            // current window.
            player.stop();
            player.seekTo(0);
            isPaused = false;
        }
    }

    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
            isPaused = true;
        }
    }

    public boolean isPaused() {
        return isPaused;
    }

    public long getCurrentPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        }
        // Returns 0 when no player exists.
        return 0;
    }

    /**
     * Throws NullPointerException if url is null; returns false after resetStreamingSongURL, releasePlayer or
     * before any stream was loaded.
     */
    public boolean isStreamForURLPrepared(String url) {
        // The comparison ignores case, so URLs that differ only in letter case count as the same
        // stream.
        return url.equalsIgnoreCase(streamingSongURL);
    }

    public void resetStreamingSongURL() {
        // Clears only the URL and leaves the player untouched, so callers see the stream as not
        // prepared even while a player still exists.
        streamingSongURL = null;
    }

    public long getDuration() {
        if (player != null) {
            // The player returns C.TIME_UNSET while the duration is unknown.
            return player.getDuration();
        }
        return 0;
    }

    /**
     * ERROR comes only from onPlayerError, and UNKNOWN only from a playback state that has no
     * mapping.
     */
    public enum PlayerState {
        BUFFERING, ENDED, IDLE, READY, ERROR, UNKNOWN
    }

    private void DLog(String message) {
    }
}
