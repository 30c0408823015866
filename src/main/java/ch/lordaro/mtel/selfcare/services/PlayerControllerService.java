/*
 * Runs as a started Android service that turns control intents from the activity and the
 * notification into actions on a Player. Playback state lives in shared static holders: the
 * streaming song in SongListContent, stations in StationListContent, and flags and button states
 * in ControllerContent. onStartCommand dispatches by action string, and the play, pause and toggle
 * requests all go through tooglePlayForSongBeanLogic, which updates selection flags and then calls
 * playACTION or pauseACTION. Results go out as broadcasts for the activity and as start intents
 * that carry display data to NotificationService. While a song plays, a timer broadcasts position
 * every second, and Player state callbacks drive auto-advance, readiness and error reports.
 */
package ch.lordaro.mtel.selfcare.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import ch.lordaro.mtel.selfcare.Const;
import ch.lordaro.mtel.selfcare.Player;
import ch.lordaro.mtel.selfcare.R;
import ch.lordaro.mtel.selfcare.data.ControllerContent;
import ch.lordaro.mtel.selfcare.data.NotifBarBean;
import ch.lordaro.mtel.selfcare.data.SongBean;
import ch.lordaro.mtel.selfcare.data.SongListContent;
import ch.lordaro.mtel.selfcare.data.StationBean;
import ch.lordaro.mtel.selfcare.data.StationListContent;
import ch.lordaro.mtel.selfcare.util.BasicUtils;
import ch.lordaro.mtel.selfcare.util.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Clients only start this service and never bind to it; every command arrives as an intent action
 * and every reply leaves as a broadcast.
 */
public class PlayerControllerService extends Service implements Player.PlayerListener {

    // music player
    private Player player = new Player();

    private TelephonyManager telephonyManager;
    private PhoneStateListener listener;

    /**
     * Holds the timer that sends position broadcasts. It is null until the first start, replaced
     * by each start and cancelled by each stop, but it is never set back to null.
     */
    private Timer positionUpdateTimer;

    /**
     * Cancels the position timer before releasing the player, so that no further ticks come from
     * this service once it is destroyed.
     */
    @Override
    public void onDestroy() {
        Log.d("DTag", "PlayerControllerService: onDestroy");
        super.onDestroy();
        stopPositionScheduler();
        if (player != null) {
            player.releasePlayer();
        }
    }

    /**
     * Returning null means binding is refused, so every control request has to go through
     * startService and onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("DTag", "PlayerControllerService: onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("DTag", "PlayerControllerService: onCreate");
    }

    /**
     * Always returns START_NOT_STICKY, because result is never reassigned. If the system kills the
     * process, it does not recreate the service just to resume playback.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        int result = START_NOT_STICKY;

        if (intent == null) {
            Log.d("DTag", "PlayerControllerService: onStartCommand -> intent == NULL");
        } else {

            final String action = intent.getAction();
            if (action == null) {
                Log.d("DTag", "PlayerControllerService: onStartCommand -> intent.ACTION == NULL");
            } else {

                intent.getExtras();

                // PLAY, PAUSE and TOGGLE_PLAY all call the same toggle. The toggle picks its
                // direction from the streaming song's own playing flag, not from the action name,
                // so PLAY on a song already flagged as playing pauses it.
                if (action.equals(Const.PS_PLAY_ACTION)) {

                    Log.d("DTag", "PlayerControllerService: onStartCommand -> PS_PLAY_ACTION");
                    tooglePlayForSongBeanLogic(SongListContent.getStreamingSong());
                } else if (action.equals(Const.PS_PAUSE_ACTION)) {
                    Log.d("DTag", "PlayerControllerService: onStartCommand -> PS_PAUSE_ACTION");
                    tooglePlayForSongBeanLogic(SongListContent.getStreamingSong());
                } else if (action.equals(Const.PS_STOP_ACTION)) {
                    Log.d("DTag", "PlayerControllerService: onStartCommand -> PS_STOP_ACTION");
                    stopACTION();
                } else if (action.equals(Const.PS_NEXT_ACTION)) {
                    Log.d("DTag", "PlayerControllerService: onStartCommand -> PS_NEXT_ACTION");
                    nextACTION();
                } else if (action.equals(Const.PS_PREVIOUS_ACTION)) {
                    Log.d("DTag", "PlayerControllerService: onStartCommand -> PS_PREVIOUS_ACTION");
                    previousACTION();
                } else if (action.equals(Const.PS_PREVIOUS_NEXT_LOGIC)) {
                    Log.d("DTag", "PlayerControllerService: onStartCommand -> PS_PREVIOUS_NEXT_LOGIC");
                    updateNextPreviousLogic();
                    broadcastEvent_PREVIOUS_NEXT_LOGIC();
                } else if (action.equals(Const.PS_SEEKTO_ACTION)) {

                    Log.d("DTag", "PlayerControllerService: onStartCommand -> PS_SEEKTO_ACTION");
                    // A missing extra yields -1 and is ignored, while 0 is accepted and seeks to
                    // the start.
                    int seekValue = intent.getIntExtra(Const.PS_KEY_SEEKTO_VALUE, -1);
                    if (seekValue > -1) {
                        player.seek(seekValue);
                    }
                } else if (action.equals(Const.PS_UPDATE_ISPLAYING_ACTION)) {

                    Log.d("DTag", "PlayerControllerService: onStartCommand -> PS_UPDATE_ISPLAYING_ACTION");
                    // Only refreshes the shared flag; no broadcast is sent, so readers must look
                    // at ControllerContent.ISPLAYING themselves.
                    ControllerContent.ISPLAYING = player.isPlaying();
                } else if (action.equals(Const.PS_GETPOSANDDURATION_ACTION)) {

                    Log.d("DTag", "PlayerControllerService: onStartCommand -> PS_GETPOSANDDURATION_ACTION");
                    // Replies through a broadcast that carries the player's duration and current
                    // position.
                    broadcastEvent_CURRENTPOS();
                } else if (action.equals(Const.PS_RELEASE_PLAYER_ACTION)) {

                    Log.d("DTag", "PlayerControllerService: onStartCommand -> PS_RELEASE_PLAYER_ACTION");
                    // This releases the player but leaves the service running, with the streaming
                    // song no longer playing. The notification service is then told to leave the
                    // foreground.
                    player.releasePlayer();
                    stopPositionScheduler();
                    // The null check covers a release that arrives before any song has been
                    // chosen.
                    if (SongListContent.getStreamingSong() != null) SongListContent.getStreamingSong().setPlaying(false);
                    intentACTION_STOP_NOTIFICATIONSERVICE();
                } else if (action.equals(Const.PS_TOGGLE_PLAY_ACTION)) {

                    Log.d("DTag", "PlayerControllerService: onStartCommand -> PS_TOGGLE_PLAY_ACTION");
                    tooglePlayForSongBeanLogic(SongListContent.getStreamingSong());
                } else if (action.equals(Const.PS_REPEAT_ACTION)) {

                    Log.d("DTag", "PlayerControllerService: onStartCommand -> PS_REPEAT_ACTION");
                    repeatACTION(intent);
                } else if (action.equals(Const.PS_SHUFFLE_ACTION)) {

                    Log.d("DTag", "PlayerControllerService: onStartCommand -> PS_SHUFFLE_ACTION");
                    shuffleACTION(intent);
                } else if (action.equals(Const.PS_NETFILM_PAUSE_ACTION)) {

                    // Pauses directly instead of toggling, so it pauses whatever the song flags
                    // say and leaves the song's playing flag as it was.
                    Log.d("DTag", "PlayerControllerService: onStartCommand -> PS_NETFILM_PAUSE_ACTION");
                    pauseACTION();
                } else {
                    Log.d("DTag", "PlayerControllerService: onStartCommand -> UNKNOWN ACTION");
                }
            }
        }
        return result;
    }

    /**
     * Sent as a start intent with a custom action string. NotificationService must recognise that
     * exact string to leave the foreground.
     */
    private void intentACTION_STOP_NOTIFICATIONSERVICE() {

        DLog("intentACTION_STOP_NOTIFICATIONSERVICE");

        Intent serviceIntent = new Intent(this, NotificationService.class);
        serviceIntent.setAction("ch.lordaro.mtel.selfcare.action.stopforeground");
        startService(serviceIntent);
    }

    private void ___________INCOMING_EVENTS_FROM_MRadioActivity_OR_NoificationController___________() {
    }

    /**
     * Does nothing when streamHash is null, even on the MP3 path, so an MP3 song needs a non-null
     * hash for its URL to load. The old player is released before the new stream loads, and the
     * listener is attached after loading so that callbacks reach onStateChanged.
     */
    private void prepareStream(String streamHash, boolean isMp3, String mp3URL) {

        DLog("prepareStream");

        if (streamHash != null) {

            player.releasePlayer();

            String url_stream;
            if (isMp3) {
                url_stream = mp3URL;
            } else {
                // This address must be built the same way as the one checked in playACTION. If
                // they differ, isStreamForURLPrepared never matches and every play reloads the
                // stream.
                url_stream = "http://music.service.example/streamer/api/stream/" + streamHash;
            }
            player.loadStream(this, url_stream, isMp3);
            player.setPlayerListener(this);

            broadcastEvent_PREPARE_STREAM();
        }
    }

    /**
     * Expects a non-null streaming song, because its fields are read right away. HLS wins when the
     * song has a hash and hlsExists is set; otherwise the MP3 URL is used. A stream already
     * prepared for the same URL is reused, so resuming after a pause only calls play.
     */
    private void playACTION() {

        DLog("playACTION");

        boolean hlsExists = SongListContent.getStreamingSong().isHlsExists();
        String mp3URL = SongListContent.getStreamingSong().getMp3URL();
        String streamHash = SongListContent.getStreamingSong().getSong_hash();

        DLog("-------------------------------------------");
        DLog("hlsExists: " + ((hlsExists) ? "YES" : "NO"));
        DLog("mp3URL: " + mp3URL);
        DLog("streamHash: " + streamHash);
        DLog("-------------------------------------------");

        // For example, with hash "h1" and hlsExists true, the HLS address is checked. If it is
        // already prepared, playback resumes without reloading; if not, prepareStream loads it
        // first.
        if ((streamHash != null) && (hlsExists)) {

            if (!player.isStreamForURLPrepared("http://music.service.example/streamer/api/stream/" + streamHash)) {
                prepareStream(streamHash, false, null);
                DLog(".... streaming -> HLS: " + streamHash);
            }

            player.play();
            startPositionScheduler();
            // Button states are recomputed before the notification data is built, because
            // prepareDataForNotificationBar copies BTN_PREV_SEL and BTN_NEXT_SEL.
            updateNextPreviousLogic();

            NotifBarBean notifBarBean = prepareDataForNotificationBar();
            updateNotificationBar(notifBarBean);

        } else if ((mp3URL != null) && !("null".equals(mp3URL))) {

            if (!player.isStreamForURLPrepared(mp3URL)) {
                prepareStream(streamHash, true, mp3URL);
                DLog(".... streaming -> MP3: " + mp3URL);
            }

            player.play();
            startPositionScheduler();
            updateNextPreviousLogic();

            NotifBarBean notifBarBean = prepareDataForNotificationBar();
            updateNotificationBar(notifBarBean);

        } else {
            // When no source is usable, the service shows an alert, stops the player, unmarks the
            // song and its station, and broadcasts PREPARE_STREAM so the activity refreshes.
            Context context = getApplicationContext();
            new BasicUtils().showAlertMessage(context, 8003, R.string.unable_to_play_song,
                    "Trenutno nismo u stanju zasvirati va\u0161u pesmu");
            stopACTION();
            // Nothing plays, so the song and its station are no longer marked as playing.
            SongListContent.getStreamingSong().setPlaying(false);
            SongListContent.getStreamingSong().getItemParent().setSelected(false);
            player.resetStreamingSongURL();
            broadcastEvent_PREPARE_STREAM();
        }
    }

    /**
     * Always copies the previous/next flags. Song text and cover are added only when the player
     * reports that it is not paused.
     */
    private NotifBarBean prepareDataForNotificationBar() {

        NotifBarBean notifBarBean = new NotifBarBean();
        notifBarBean.setB_PREV_SEL(ControllerContent.BTN_PREV_SEL);
        notifBarBean.setB_NEXT_SEL(ControllerContent.BTN_NEXT_SEL);

        if (!player.isPaused()) {
            notifBarBean = prepareNotifBarSongData(notifBarBean);
        }

        // Sets 1 for the playing state. pauseACTION overwrites it with 0 after this method
        // returns.
        notifBarBean.setB_PLPA(1);
        return notifBarBean;
    }

    /**
     * After player.pause, the isPaused check in prepareDataForNotificationBar can skip the song
     * data, so this method fills it in explicitly with prepareNotifBarSongData. It also needs a
     * non-null streaming song with a parent station.
     */
    private void pauseACTION() {

        DLog("pauseACTION");

        player.pause();
        stopPositionScheduler();

        // update notification
        NotifBarBean notifBarBean = prepareNotifBarSongData(prepareDataForNotificationBar());
        notifBarBean.setB_PLPA(0);
        updateNotificationBar(notifBarBean);
    }

    /**
     * Stops the player and the position ticks only. The notification and the song flags are left
     * for callers to change.
     */
    private void stopACTION() {
        DLog("stopACTION");
        player.stop();
        stopPositionScheduler();
    }

    /**
     * The previous song is looked up relative to the current streaming song. Its own playing flag,
     * normally false, makes the toggle start it, while the toggle's loop clears the flags of the
     * song that was playing.
     */
    private void previousACTION() {

        DLog("previousACTION");

        // check if streaming song exists
        SongBean streamingSong = SongListContent.getStreamingSong();
        if (streamingSong != null) {

            // check if previous song exists
            SongBean previousSong = SongListContent.getPreviousBeanInList();
            if (previousSong != null) {

                // set previous song
                SongListContent.setStreamingSong(previousSong);

                // play song
                tooglePlayForSongBeanLogic(previousSong);

                // broadcast song change
                broadcastEvent_PREVIOUS_ACTION();

            } else {
                DLog("NO PREVIOUS - first song in list");
            }
        }
    }

    /**
     * Also serves as the end-of-song step from onStateChanged. At the last song it only logs, so
     * playback is not wrapped around here.
     */
    private void nextACTION() {

        DLog("nextACTION");

        // check if streaming song exists
        SongBean streamingSong = SongListContent.getStreamingSong();
        if (streamingSong != null) {

            // check if next song exists
            SongBean nextSong = SongListContent.getNextBeanInList();
            if (nextSong != null) {

                // set next song
                SongListContent.setStreamingSong(nextSong);

                // play song
                tooglePlayForSongBeanLogic(nextSong);

                // broadcast song change
                broadcastEvent_NEXT_ACTION();

            } else {
                DLog("NO NEXT - last song in list");
            }
        }
    }

    /**
     * A missing extra turns repeat off. The notification receives only the new button flags, and
     * the activity is told to re-read them.
     */
    private void repeatACTION(Intent intent) {

        DLog("repeatACTION");
        boolean repeat = intent.getBooleanExtra(Const.PS_KEY_STATE_REPEAT, false);
        ControllerContent.STATE_REPEAT = repeat;
        updateNextPreviousLogic();

        updateNotificationBarPREVIOUSNEXT();
        broadcastEvent_PREVIOUS_NEXT_LOGIC();
    }

    /**
     * Same flow as repeatACTION: a missing extra turns shuffle off, and under shuffle
     * updateNextPreviousLogic enables both buttons.
     */
    private void shuffleACTION(Intent intent) {

        DLog("shuffleACTION");
        boolean shuffle = intent.getBooleanExtra(Const.PS_KEY_STATE_SHUFFLE, false);
        ControllerContent.STATE_SHUFFLE = shuffle;
        updateNextPreviousLogic();

        updateNotificationBarPREVIOUSNEXT();
        broadcastEvent_PREVIOUS_NEXT_LOGIC();
    }

    private void ___________BROADCAST_EVENTS_TO_MRadioActivity___________() {
    }

    /**
     * Carries no extras; it only tells listeners that a stream was loaded or reset.
     */
    private void broadcastEvent_PREPARE_STREAM() {
        Intent broadcastIntent = new Intent(Const.PS_PREPARE_STREAM);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Sent on READY, so the activity gets the duration and starting position as soon as the stream
     * can play.
     */
    private void broadcastEvent_STREAM_READY() {
        Intent broadcastIntent = new Intent(Const.PS_STREAM_READY);

        broadcastIntent.putExtra(Const.PS_DURATION_INFO, player.getDuration());
        broadcastIntent.putExtra(Const.PS_CURRENTPOS_INFO, player.getCurrentPosition());

        sendBroadcast(broadcastIntent);
    }

    private void broadcastEvent_STREAM_ERROR() {
        Intent broadcastIntent = new Intent(Const.PS_ERROR_ACTION);
        sendBroadcast(broadcastIntent);
    }

    /**
     * The reply uses the same action string as the PS_GETPOSANDDURATION_ACTION command, but it
     * goes out as a broadcast, not back to this service. It is also called from the timer thread
     * every second.
     */
    private void broadcastEvent_CURRENTPOS() {
        Intent broadcastIntent = new Intent(Const.PS_GETPOSANDDURATION_ACTION);

        broadcastIntent.putExtra(Const.PS_DURATION_INFO, player.getDuration());
        broadcastIntent.putExtra(Const.PS_CURRENTPOS_INFO, player.getCurrentPosition());

        sendBroadcast(broadcastIntent);
    }

    /**
     * Sent at the end of every toggle call, including when the song passed in was null.
     */
    private void broadcastEvent_TOGGLE_PLAY() {
        Intent broadcastIntent = new Intent(Const.PS_TOGGLE_PLAY_ACTION);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastEvent_PREVIOUS_ACTION() {
        Intent broadcastIntent = new Intent(Const.PS_PREVIOUS_ACTION);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastEvent_NEXT_ACTION() {
        Intent broadcastIntent = new Intent(Const.PS_NEXT_ACTION);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastEvent_PREVIOUS_NEXT_LOGIC() {
        Intent broadcastIntent = new Intent(Const.PS_PREVIOUS_NEXT_LOGIC);
        sendBroadcast(broadcastIntent);
    }

    private void ___________PLAYER_LISTENER___________() {
    }

    /**
     * The player calls this on each state change. ENDED advances through nextACTION; after the last
     * song playback stops, the song shows as paused, and play loads it again.
     */
    @Override
    public void onStateChanged(Player.PlayerState playerState) {


        switch (playerState) {

            case ENDED:
                DLog("ENDED");
                SongBean endedSong = SongListContent.getStreamingSong();
                // For example, if the third of three songs ends while still flagged as playing,
                // there is no next song. The URL is reset and the toggle takes its pause branch,
                // which clears the flag. If the flag was already false, nextACTION runs and only
                // logs.
                if (SongListContent.getNextBeanInList() == null && endedSong != null && endedSong.isPlaying()) {
                    player.resetStreamingSongURL();
                    tooglePlayForSongBeanLogic(endedSong);
                } else {
                    nextACTION();
                }
                break;

            case READY:
                broadcastEvent_STREAM_READY();
                break;

            case ERROR:
                DLog("ERROR");
                // Position ticks stop on an error, but the player is not released; the activity
                // decides what to do from the error broadcast.
                stopPositionScheduler();
                broadcastEvent_STREAM_ERROR();
                break;

            case UNKNOWN:
                DLog("UNKNOWN");
                break;
        }
    }

    private void ___________HANDLE_POSITION___________() {
    }

    /**
     * A cancelled java.util.Timer cannot be rescheduled, so each start cancels the running one and
     * builds a new one. The first tick fires at once and then every 1000 ms, on the timer's own thread.
     */
    private void startPositionScheduler() {

        DLog("startPositionScheduler");

        // Cancelling first ensures that only one timer thread broadcasts at a time. Simply
        // replacing the field would leave the old timer running.
        stopPositionScheduler();
        positionUpdateTimer = new Timer();
        positionUpdateTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // Runs on the timer thread, not the main thread, so the player's position is read
                // from that thread.
                broadcastEvent_CURRENTPOS();
            }
        }, 0, 1000);
    }

    /**
     * Timer.cancel has no effect when repeated, so calling this on an already-stopped timer does
     * no harm.
     */
    private void stopPositionScheduler() {
        if (positionUpdateTimer != null) {
            positionUpdateTimer.cancel();
        }
    }

    private void ____________OTHER____________() {
    }

    /**
     * A null song leaves all state unchanged and only sends the toggle broadcast. Other songs lose
     * their flags while the given song keeps its own, so its playing flag decides the direction:
     * false means play, true means pause.
     */
    private void tooglePlayForSongBeanLogic(SongBean songBean) {

        DLog("tooglePlayForSongBeanLogic");

        if (songBean != null) {

            // de-select all songs - except passed as parameter
            for (SongBean songBeanIterator : SongListContent.ITEMS) {
                if (songBean != songBeanIterator) {
                    songBeanIterator.setPlaying(false);
                    songBeanIterator.setSelected(false);
                }
            }

            // de-select all stations and reset their song list selection
            for (StationBean stationBean : StationListContent.ITEMS) {
                stationBean.setSelected(false);
                stationBean.resetSongListSelection();
            }


            // check if selected station exists
            StationBean selectedStation = StationListContent.getSelectedStation();
            // streamingStation is read before setStreamingStation can change it, so the checks
            // below use the earlier value.
            StationBean streamingStation = StationListContent.getStreamingStation();

            // With no selected station, the song's parent becomes the streaming station.
            if (selectedStation == null) {
                StationBean stationBean = songBean.getItemParent();
                if (stationBean != null) {
                    StationListContent.setStreamingStation(stationBean);
                }
            }


            if (streamingStation != null) {
                if (selectedStation != null) {
                    if (selectedStation.getId() == streamingStation.getId()) {
                        selectedStation.setSelected(true);
                    }
                }
            }

            // With no streaming station yet, the selected one takes that role.
            if (streamingStation == null) {
                if (selectedStation != null) {
                    StationListContent.setStreamingStation(selectedStation);
                }
            }

            // mark playing song and its station
            songBean.setSelected(true);
            // Requires the song to have a parent station, because it is dereferenced without a
            // check.
            songBean.getItemParent().setSelected(true);

            // set streaming song and toggle its playing flag
            SongListContent.setStreamingSong(songBean);
            if (!songBean.isPlaying()) {
                // Both are marked before playACTION, which unmarks the song and its station when
                // nothing can play.
                songBean.setPlaying(true);
                // Relies on a streaming station having been set by now, either earlier or by the
                // branches above.
                StationListContent.getStreamingStation().setSelected(true);
                playACTION();
            } else {
                songBean.getItemParent().setSelected(true);
                for (StationBean station : StationListContent.ITEMS) {
                    station.setSelected(false);
                }
                songBean.setPlaying(false);
                pauseACTION();
            }
        }
        broadcastEvent_TOGGLE_PLAY();
    }

    /**
     * Writes 1 or 0 into the shared button flags. Shuffle enables both buttons whatever the
     * position; otherwise each button depends on whether a neighbour exists. For example, on the
     * first of three songs PREV is 0 and NEXT is 1, and with no streaming song both are 0.
     */
    private void updateNextPreviousLogic() {

        SongBean streamingSong = SongListContent.getStreamingSong();
        if (streamingSong != null) {

            if (ControllerContent.STATE_SHUFFLE) {

                ControllerContent.BTN_PREV_SEL = 1;
                ControllerContent.BTN_NEXT_SEL = 1;

            } else {


                SongBean previousSong = SongListContent.getPreviousBeanInList();
                if (previousSong == null) {
                    DLog("  -> NO PREVIOUS - first song in list");
                    ControllerContent.BTN_PREV_SEL = 0;
                } else {
                    ControllerContent.BTN_PREV_SEL = 1;
                }

                SongBean nextSong = SongListContent.getNextBeanInList();
                if (nextSong == null) {
                    DLog("  -> NO NEXT - last song in list");
                    ControllerContent.BTN_NEXT_SEL = 0;
                } else {
                    ControllerContent.BTN_NEXT_SEL = 1;
                }
            }
        } else {
            ControllerContent.BTN_PREV_SEL = 0;
            ControllerContent.BTN_NEXT_SEL = 0;
        }
    }

    /**
     * Requires a non-null streaming song with a parent station. The cover comes from the station
     * image and must be a BitmapDrawable, otherwise the cast throws.
     */
    private NotifBarBean prepareNotifBarSongData(NotifBarBean notifBarBean) {

        SongBean songBean = SongListContent.getStreamingSong();

        notifBarBean.setT_NAME(songBean.getName());
        notifBarBean.setT_ARTIST(songBean.getArtist_name());
        notifBarBean.setT_ALBUM(songBean.getAlbum_name());

        Drawable d = songBean.getItemParent().getImage();
        if (d != null) {
            Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
            bitmap = BitmapUtils.scaleBitmapForNotificationBar(this, bitmap);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless and ignores the quality argument. The bytes go into an intent extra,
            // which is why the bitmap is scaled first.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] imageBytes = stream.toByteArray();
            notifBarBean.setI_COVER(imageBytes);
        }

        return notifBarBean;
    }

    /**
     * Fills only the button flags and leaves the other fields at the bean's defaults.
     */
    private void updateNotificationBarPREVIOUSNEXT() {
        NotifBarBean notifBarBean = new NotifBarBean();
        notifBarBean.setB_PREV_SEL(ControllerContent.BTN_PREV_SEL);
        notifBarBean.setB_NEXT_SEL(ControllerContent.BTN_NEXT_SEL);
        updateNotificationBar(notifBarBean);
    }

    /**
     * Starts NotificationService in the foreground if it is not running, and sends that request
     * before the update. The update then carries every field under plain string keys that
     * NotificationService must read by the same names.
     */
    private void updateNotificationBar(NotifBarBean notifBarBean) {

        if (notifBarBean != null) {

            boolean isServiceRunning = BasicUtils.isServiceRunning(NotificationService.class.getName(), getApplicationContext());
            if (!isServiceRunning) {
                // start notification service in foreground
                Intent iPlayON = new Intent(this, NotificationService.class);
                iPlayON.setAction("ch.lordaro.mtel.selfcare.action.startforeground");
                startService(iPlayON);
            }

            // send intent with new data to update notification bar
            Intent iPlayON = new Intent(this, NotificationService.class);
            iPlayON.setAction("ch.lordaro.mtel.selfcare.action.updateinfo");

            iPlayON.putExtra("B_PREV_SEL", notifBarBean.getB_PREV_SEL());
            iPlayON.putExtra("B_NEXT_SEL", notifBarBean.getB_NEXT_SEL());
            iPlayON.putExtra("B_PLPA", notifBarBean.getB_PLPA());
            iPlayON.putExtra("I_COVER", notifBarBean.getI_COVER());
            iPlayON.putExtra("T_NAME", notifBarBean.getT_NAME());
            iPlayON.putExtra("T_ARTIST", notifBarBean.getT_ARTIST());
            iPlayON.putExtra("T_ALBUM", notifBarBean.getT_ALBUM());

            startService(iPlayON);
        }
    }

    /**
     * The body is empty, so messages passed here are discarded; only the direct Log.d calls
     * produce output.
     */
    private void DLog(String log) {
    }
}
