/*
 * Drives the radio screen end to end under Robolectric. Each test signs in through the stored
 * token and the client's token, opens the main screen and taps its radio tile. It then clicks
 * station rows, song rows, control-bar buttons and notification buttons, and checks the views, the
 * static playback state in SongListContent and StationListContent, the requests the stub backend
 * records and the broadcasts sent through the application. Time moves only through idle, which
 * runs started services and advances the main looper, and through settle, which polls a condition
 * while services run. Setup clears the static radio state first, so each test starts with nothing
 * selected or streaming and with repeat and shuffle off.
 */
package ch.lordaro.mtel.selfcare;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.activities.MRadioActivity;
import ch.lordaro.mtel.selfcare.activities.MainActivity;
import ch.lordaro.mtel.selfcare.data.ControllerContent;
import ch.lordaro.mtel.selfcare.data.SongBean;
import ch.lordaro.mtel.selfcare.data.SongListContent;
import ch.lordaro.mtel.selfcare.data.StationListContent;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.stub.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The radio screen, from the signed-in main screen: stations, songs, playback, search and the notification. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    /**
     * The application context, used for strings, the token store and the connectivity and
     * notification services.
     */
    private Context context;
    /**
     * Stub server whose requests list holds strings of method, host and path; tests look these up
     * by exact match or by suffix.
     */
    private Backend backend;
    /**
     * Controller of the main screen, kept so tearDown and the release test can pause, stop and
     * destroy it.
     */
    private ActivityController<MainActivity> main;
    /**
     * The radio screen under test; it is reassigned when openRadio runs again and after recreate.
     */
    private MRadioActivity radio;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backend = Backend.start().reset();
        // The radio keeps its lists and player state in static fields, which outlive a test.
        StationListContent.ITEMS.clear();
        // The selected station is cleared through its setter.
        StationListContent.setSelectedStation(null);
        // Reflection reaches the private static streamingStation field and sets it to null; left
        // alone, a station played in an earlier test would still count as streaming here.
        Field streaming = StationListContent.class.getDeclaredField("streamingStation");
        streaming.setAccessible(true);
        streaming.set(null, null);
        SongListContent.ITEMS.clear();
        SongListContent.setStreamingSong(null);
        // Both flags are reset so next, previous and song ends follow the station's own order;
        // only the repeat and shuffle test turns them on.
        ControllerContent.STATE_REPEAT = ControllerContent.STATE_SHUFFLE = false;
        // The token is stored for the app and also set on the client, so the main screen opens
        // signed in.
        Token.storeTokenAndMSISDN(context, SessionTest.SEED_TOKEN, SessionTest.MSISDN);
        MTelClient.setTokenID(SessionTest.SEED_TOKEN);
        // Wi-Fi is the default because playing is refused on other networks, as the off-Wi-Fi test
        // shows.
        setNetwork(ConnectivityManager.TYPE_WIFI);

        openRadio();
    }

    /** Leaves the main screen, which releases the player (and stops its position updates) before the next test. */
    @After
    public void tearDown() {
        main.pause().stop().destroy();
        // Runs the started services once more, so work started while the main screen was torn down
        // is done before the next test.
        AppDriver.runStartedServices();
    }

    /** Opens the main screen, then the radio from its tile, and waits for the station list. */
    private void openRadio() {
        // setup() takes the main screen through create, start and resume, so its tile can be
        // clicked.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.llMRadio_main).performClick();
        // Robolectric only records the intent the tile starts; it is taken from the main screen's
        // shadow and launched through AppDriver.
        radio = (MRadioActivity) AppDriver.launch(Shadows.shadowOf(main.get()).getNextStartedActivity());
        // More than one row means stations have loaded: with two featured stations the list holds
        // three rows, the two stations and the view-all row.
        assertTrue(settle(() -> list(R.id.rv_playingitem_stations).getAdapter().getItemCount() > 1));
    }

    @Test
    public void featuredStationsOnOpeningAndAllStationsOnViewAll() {
        assertEquals(context.getString(R.string.featuredStations), text(radio, R.id.tvHeaderFragmentStationList));
        RecyclerView stations = list(R.id.rv_playingitem_stations);
        assertEquals(3, stations.getAdapter().getItemCount()); // two featured stations and "view all"
        assertStation(row(stations, 0), "Rock Classics", "3 tracks", "1m 15s");
        assertStation(row(stations, 1), "Jazz Lounge", "2 tracks", "1m 15s");
        // The station image is requested from the media host when the list is shown.
        assertTrue(backend.requests.contains("GET media-host.example /uploaded/files/f3a1c9"));
        // Opening a station and going back must restore the featured header.
        openStation(0);
        radio.onBackPressed();
        // A condition that is never true makes settle run for the full 100 ms, which gives the
        // back navigation time to finish.
        AppDriver.settle(() -> false, 100);
        assertEquals(context.getString(R.string.featuredStations), text(radio, R.id.tvHeaderFragmentStationList));

        RecyclerView featured = list(R.id.rv_playingitem_stations);
        row(featured, 2).findViewById(R.id.tvViewAllStations).performClick();
        // View all still leaves three rows in this list, so the wait is on the content: station 13
        // in the third slot shows the full list has replaced the featured one.
        assertTrue(settle(() -> featured.getAdapter().getItemCount() == 3 && StationListContent.ITEMS.get(2).getId() == 13));
        assertEquals(context.getString(R.string.allStatitions), text(radio, R.id.tvHeaderFragmentStationList));
        assertStation(row(featured, 2), "Pop Hits", "2 tracks", "1m 0s");
        // Two round trips check that the all-stations header survives a second return, not just
        // the first.
        for (int visit = 0; visit < 2; visit++) {
            openStation(2);
            radio.onBackPressed();
            AppDriver.settle(() -> false, 100);
            assertEquals(context.getString(R.string.allStatitions), text(radio, R.id.tvHeaderFragmentStationList));
        }
    }

    /**
     * Checks a station row's name, track count and total time as the adapter formats them; for
     * example, songs of 25, 30 and 20 seconds add up to 75 seconds, shown as 3 tracks and 1m 15s.
     */
    private static void assertStation(View row, String name, String tracks, String time) {
        assertEquals(name, text(row, R.id.tvStationName));
        assertEquals(tracks, text(row, R.id.tvNumOfTracks));
        assertEquals(time, text(row, R.id.tvTime));
    }


    @Test
    public void stationSongsShowUnderItsImageAndName() {
        RecyclerView songs = openStation(0);
        // Row 0 of the songs list is the station header; songs start at row 1 and are numbered
        // from 1.
        View header = row(songs, 0);
        assertEquals("Rock Classics", text(header, R.id.tvSetArtist));
        assertSongRow(row(songs, 1), "1", "Highway Song", "The Drivers - Open Road", "0m 25s");
        assertSongRow(row(songs, 3), "3", "Midnight Echo", "Echo Bay - Late Hours", "0m 20s");
        Drawable image = ((ImageView) row(songs, 0).findViewById(R.id.ivStationPlayingList)).getDrawable();
        // The header shows the same Drawable object the selected station holds, not a copy.
        assertSame(StationListContent.getSelectedStation().getImage(), image);
        assertEquals(48, ((BitmapDrawable) image).getBitmap().getWidth()); // the served image, not the default one
    }

    @Test
    public void playOnAStationRowPlaysItsFirstSong() {
        // Row 1 is Jazz Lounge; its play button opens the station and starts its first song
        // without a song row being tapped.
        row(list(R.id.rv_playingitem_stations), 1).findViewById(R.id.btnStationItemPlay).performClick();
        idle(600);
        // The seek text reads position | duration, so a 40-second song at its start shows 0m 0s |
        // 0m 40s.
        assertTrue(settle(() -> "0m 0s | 0m 40s".equals(text(radio, R.id.tv_SeekBarValue))));
        assertEquals("Blue Corner", SongListContent.getStreamingSong().getName());
        assertTrue(SongListContent.getStreamingSong().isPlaying());
        assertTrue(backend.requests.contains("GET music.service.example /streamer/api/stream/4c7a01"));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.now_playing_statusbar).getVisibility());
        // Tag "1" marks the control as playing and "0" as paused; the tests read the tag instead
        // of the image.
        assertEquals("1", radio.findViewById(R.id.ivControlPauseAndPlay).getTag());
        assertSongRow(row(list(R.id.rv_playingitem_songs), 1), "1", "Blue Corner", "Ann Lee Trio - Corner Club", "0m 40s");

        // Play on another station while one plays starts that station; on the playing one it pauses.
        radio.onBackPressed();
        AppDriver.settle(() -> false, 100);
        View rockPlay = row(list(R.id.rv_playingitem_stations), 0).findViewById(R.id.btnStationItemPlay);
        // Ready reports are counted before the click, so the wait is for a new report and not the
        // one Blue Corner already sent.
        int before = readyReports();
        rockPlay.performClick();
        idle(600);
        assertTrue(settle(() -> readyReports() > before));
        assertEquals("Highway Song", SongListContent.getStreamingSong().getName());
        assertTrue(SongListContent.getStreamingSong().isPlaying());
        radio.onBackPressed();
        AppDriver.settle(() -> false, 100);
        // The same button on the station that is now streaming pauses it instead of starting it
        // again.
        row(list(R.id.rv_playingitem_stations), 0).findViewById(R.id.btnStationItemPlay).performClick();
        assertTrue(settle(() -> !SongListContent.getStreamingSong().isPlaying()));
        assertEquals("Highway Song", SongListContent.getStreamingSong().getName());
    }

    @Test
    public void songPlaysAndPausesFromItsRowAndTheControlBarAndSeeks() {
        RecyclerView songs = openStation(0);
        // Row 2 is Stone Wall, the 30-second song.
        clickAndAwaitReady(row(songs, 2));
        SeekBar bar = radio.findViewById(R.id.sb_progress_m);
        assertEquals("0m 0s | 0m 30s", text(radio, R.id.tv_SeekBarValue));
        // The bar counts whole seconds, so its maximum is 30 for a 30-second song.
        assertEquals(30, bar.getMax());
        idle(5000);
        // Five seconds of app time move the bar from 0 to 5.
        assertTrue(settle(() -> bar.getProgress() == 5 && text(radio, R.id.tv_SeekBarValue).equals("0m 5s | 0m 30s")));

        View playPause = radio.findViewById(R.id.ivControlPauseAndPlay);
        playPause.performClick();
        // The tag is awaited and not asserted at once, because the pause goes through the player
        // service.
        assertTrue(settle(() -> "0".equals(playPause.getTag())));
        assertFalse(SongListContent.getStreamingSong().isPlaying());
        // Time passes while paused, and the position must not advance.
        idle(5000);
        playPause.performClick();
        assertTrue(settle(() -> "1".equals(playPause.getTag())));
        idle(2000);
        // The app's clock also goes on with the real time that passes (while the reports came, and until the
        // next one), so the song goes on from 5 to 6 seconds, not from the start, and not 5 seconds later.
        assertTrue(settle(() -> bar.getProgress() >= 7));
        // Resuming at 6 and idling 2 seconds gives 8; the range of 7 to 9 allows a second either
        // way for real time spent in the waits.
        assertTrue(bar.getProgress() <= 9);

        // Tapping the row of the song that is streaming toggles it instead of loading it again.
        row(songs, 2).performClick();
        assertTrue(settle(() -> "0".equals(playPause.getTag())));
        row(songs, 2).performClick();
        assertTrue(settle(() -> "1".equals(playPause.getTag())));
        // Only one stream request in all: the pause and play taps reuse the stream the first tap
        // opened.
        assertEquals(1, backend.requests.stream().filter(r -> r.endsWith("/stream/9b1e02")).count());

        // The drag goes through the bar's own listener the way a user's would: start tracking,
        // move to 20, stop.
        SeekBar.OnSeekBarChangeListener drag = Shadows.shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        bar.setProgress(20);
        drag.onStopTrackingTouch(bar);
        idle(1000);
        // After a seek to 20 and one second of idle, the bar should read 21, with one extra second
        // allowed; if it fails, the message shows the bar, the text and the requests.
        boolean ok = settle(() -> bar.getProgress() >= 21) && bar.getProgress() <= 22;
        assertTrue(bar.getProgress() + " " + text(radio, R.id.tv_SeekBarValue) + " " + backend.requests, ok);
    }

    @Test
    public void nextPreviousAndSongEndsMoveAlongTheStationAndRepeatAndShuffleChangeWhatComesNext() {
        RecyclerView songs = openStation(0);
        View previous = radio.findViewById(R.id.ivControlPrevious), next = radio.findViewById(R.id.ivControlNext);
        clickAndAwaitReady(row(songs, 1));
        // Previous is disabled on the station's first song.
        assertFalse(previous.isEnabled());
        clickAndAwaitReady(next);
        assertEquals("Stone Wall", SongListContent.getStreamingSong().getName());
        clickAndAwaitReady(previous);
        assertEquals("Highway Song", SongListContent.getStreamingSong().getName());

        // Highway Song runs 25 seconds; when it runs out, playback moves on to Stone Wall.
        awaitSongEnd(25000);
        assertEquals("Stone Wall", SongListContent.getStreamingSong().getName());
        // Stone Wall runs 30 seconds; its end leads to Midnight Echo, the last song.
        awaitSongEnd(30000);
        assertEquals("Midnight Echo", SongListContent.getStreamingSong().getName());
        // On the last song with repeat off, next is disabled.
        assertTrue(settle(() -> !next.isEnabled()));

        // The last song ends with repeat off: it shows as stopped, and one tap on play plays it again.
        View playPause = radio.findViewById(R.id.ivControlPauseAndPlay);
        // Midnight Echo runs 20 seconds, and nothing follows its end.
        idle(20000);
        assertTrue(settle(() -> "0".equals(playPause.getTag())));
        assertFalse(SongListContent.getStreamingSong().isPlaying());
        clickAndAwaitReady(playPause);
        assertTrue(settle(() -> "1".equals(playPause.getTag()) && SongListContent.getStreamingSong().isPlaying()));
        assertEquals("Midnight Echo", SongListContent.getStreamingSong().getName());

        // With repeat on, the station wraps around: next is enabled on the last song again, and
        // that song's end leads back to the first.
        radio.findViewById(R.id.ivContolRepeat).performClick();
        assertTrue(settle(next::isEnabled));
        awaitSongEnd(20000);
        assertEquals("Highway Song", SongListContent.getStreamingSong().getName());
        assertTrue(settle(previous::isEnabled));

        // Repeat is turned off again and shuffle on, so the next song comes from the station's
        // shuffle list.
        radio.findViewById(R.id.ivContolRepeat).performClick();
        radio.findViewById(R.id.ivControlShuffle).performClick();
        List<SongBean> shuffled = StationListContent.getStreamingStation().getSongShuffleList();
        // The expected song follows the current one in the shuffle list, wrapping around; with
        // three songs and the current one at index 2, (2 + 1) % 3 picks index 0.
        SongBean expected = shuffled.get((shuffled.indexOf(SongListContent.getStreamingSong()) + 1) % shuffled.size());
        // Runs the started services before next is pressed, so the shuffle tap has taken effect.
        AppDriver.runStartedServices();
        clickAndAwaitReady(next);
        // assertSame requires the very SongBean from the shuffle list, not an equal one.
        assertSame(expected, SongListContent.getStreamingSong());

        // Once paused, the position is no longer reported, however often the song changed.
        radio.findViewById(R.id.ivControlPauseAndPlay).performClick();
        assertTrue(settle(() -> !SongListContent.getStreamingSong().isPlaying()));
        // The count is taken after the pause; 1.5 seconds of waiting must then add no position
        // broadcast.
        int reported = reports(Const.PS_GETPOSANDDURATION_ACTION);
        AppDriver.settle(() -> false, 1500);
        assertEquals(reported, reports(Const.PS_GETPOSANDDURATION_ACTION));
    }

    /**
     * Lets a song of this length run out, then waits for the next song's ready report, counted
     * from before the time passed.
     */
    private void awaitSongEnd(long songMillis) {
        int before = readyReports();
        idle(songMillis);
        assertTrue(settle(() -> readyReports() > before));
    }

    @Test
    public void searchShowsMatchingStationsAndSongsThatPlayAndClearingReturnsToTheStations() {
        search("pop");
        RecyclerView results = list(R.id.station_search_rv_playingitem);
        // Four rows: the Stations heading, one station, the Songs heading and one song.
        assertTrue(settle(() -> results.getAdapter().getItemCount() == 4));
        assertEquals("Stations", text(row(results, 0), R.id.tv_station_or_song_searching));
        assertEquals("pop", text(row(results, 0), R.id.tv_searching_term));
        assertStation(row(results, 1), "Pop Hits", "2 tracks", "1m 0s");
        assertEquals("Songs", text(row(results, 2), R.id.tv_station_or_song_searching));
        assertSongRow(row(results, 3), "1", "Pop Hearts", "Mia Rose - Sunny", "0m 32s");
        clickAndAwaitReady(row(results, 3));
        assertEquals("Pop Hearts", SongListContent.getStreamingSong().getName());
        assertTrue(backend.requests.contains("GET music.service.example /streamer/api/stream/2d9f02"));

        search("nothing like this");
        RecyclerView empty = list(R.id.station_search_rv_playingitem);
        // With no match, each section shrinks to a single not-found row, so there are two rows in
        // all.
        assertTrue(settle(() -> empty.getAdapter().getItemCount() == 2));
        assertEquals(View.VISIBLE, row(empty, 0).findViewById(R.id.tv_nothing_found).getVisibility());
        assertEquals("No stations found!", text(row(empty, 0), R.id.tv_nothing_found));
        assertEquals("No songs found!", text(row(empty, 1), R.id.tv_nothing_found));
        assertEquals(View.VISIBLE, row(empty, 1).findViewById(R.id.tv_nothing_found).getVisibility());

        search("  "); // the server refuses a blank term
        RecyclerView refused = list(R.id.station_search_rv_playingitem);
        // The refused search leaves only one row, the stations not-found row.
        assertTrue(settle(() -> refused.getAdapter().getItemCount() == 1));
        assertEquals("No stations found!", text(row(refused, 0), R.id.tv_nothing_found));

        // Tapping the logo leaves search and asks for the featured stations again.
        radio.findViewById(R.id.ivMradioLogo).performClick();
        idle(600);
        RecyclerView stations = list(R.id.rv_playingitem_stations);
        // The list left with search results gets its adapter back when the featured stations arrive.
        assertTrue(settle(() -> stations.getAdapter() != null && stations.getAdapter().getItemCount() == 3
                && StationListContent.ITEMS.get(0).getId() == 11));
        // The logo tap also empties the search field.
        assertEquals("", text(radio, R.id.etSearchView));
        assertEquals(context.getString(R.string.featuredStations), text(radio, R.id.tvHeaderFragmentStationList));
        assertStation(row(stations, 0), "Rock Classics", "3 tracks", "1m 15s");
    }

    /** Taps the search field, types the term and presses Done. */
    private void search(String term) {
        EditText field = radio.findViewById(R.id.etSearchView);
        // A touch down at (1, 1) focuses the field the way a real tap would; the next assertion
        // proves it took.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(field.isFocused());
        Shadows.shadowOf(radio).setCurrentFocus(field); // the host's focus tracking
        field.setText(term);
        // The search is sent through the Done action after the text is set.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Gives the request 100 ms to go out; the caller then waits on the results list.
        AppDriver.settle(() -> false, 100);
    }

    @Test
    public void notificationShowsTheTrackAndItsButtonsDriveThePlayer() {
        clickAndAwaitReady(row(openStation(0), 1));
        // notificationView waits until exactly one notification exists before returning its view.
        View bar = notificationView();
        // Posted by a service in the foreground, which the system keeps when the app goes to the background.
        assertTrue((notifications().getAllNotifications().get(0).flags & Notification.FLAG_FOREGROUND_SERVICE) != 0);
        assertEquals("Highway Song", text(bar, R.id.status_bar_track_name));
        assertEquals("The Drivers", text(bar, R.id.status_bar_artist_name));
        assertEquals("Open Road", text(bar, R.id.status_bar_album_name));
        Bitmap cover = ((BitmapDrawable) ((ImageView) bar.findViewById(R.id.status_bar_album_art)).getDrawable()).getBitmap();
        assertEquals(48, cover.getWidth()); // the station's image, not the default cover

        // The notification's next button moves from Highway Song to Stone Wall, as the control
        // bar's next would.
        clickAndAwaitReady(bar.findViewById(R.id.status_bar_next));
        assertEquals("Stone Wall", SongListContent.getStreamingSong().getName());
        // The view is built again from the current notification each time, because views applied
        // earlier are not updated by later postings.
        clickAndAwaitReady(notificationView().findViewById(R.id.status_bar_prev));
        assertEquals("Highway Song", text(notificationView(), R.id.status_bar_track_name));

        notificationView().findViewById(R.id.status_bar_play_pause).performClick();
        assertTrue(settle(() -> !SongListContent.getStreamingSong().isPlaying()));
        // Pausing from the notification also updates the screen's play control.
        assertEquals("0", radio.findViewById(R.id.ivControlPauseAndPlay).getTag());
        assertEquals("Highway Song", text(notificationView(), R.id.status_bar_track_name));
        View close = notificationView().findViewById(R.id.status_bar_collapse);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        // Close removes the notification altogether.
        assertTrue(settle(() -> notifications().getAllNotifications().isEmpty()));
    }

    /**
     * Robolectric's shadow of the notification service, which keeps the notifications that have
     * been posted.
     */
    private ShadowNotificationManager notifications() {
        return Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The expanded playback notification, as the system shows it. */
    private View notificationView() {
        assertTrue(settle(() -> notifications().getAllNotifications().size() == 1));
        // bigContentView is the expanded RemoteViews; applying it into a throwaway FrameLayout
        // inflates views whose texts can be read and whose buttons can be clicked.
        return notifications().getAllNotifications().get(0).bigContentView.apply(context, new FrameLayout(context));
    }

    @Test
    public void offWifiPlayingIsRefusedAndLeavingTheMainScreenReleasesThePlayer() {
        // A mobile network is connected, but not Wi-Fi.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        row(openStation(0), 1).performClick();
        // A never-true condition runs services for the full 300 ms, enough time for the refusal
        // dialog to appear.
        AppDriver.settleWithServices(() -> false, 300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("WiFi NOT connected! Streaming is available throw WiFi Only!",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(SongListContent.getStreamingSong().isPlaying());
        // No stream was requested at all.
        assertFalse(backend.requests.stream().anyMatch(r -> r.contains("/stream/")));
        dialog.dismiss();
        View playPause = radio.findViewById(R.id.ivControlPauseAndPlay);
        // The control bar's play is refused in the same way and leaves the tag at paused.
        playPause.performClick();
        AppDriver.settleWithServices(() -> false, 300);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0", playPause.getTag());
        ShadowDialog.getLatestDialog().dismiss();

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Back on Wi-Fi, the same song plays.
        clickAndAwaitReady(row(list(R.id.rv_playingitem_songs), 1));
        // Waits for the notification, so that the release below has one to remove.
        notificationView();
        // Two backs leave the station and the radio screen; destroying the main screen must then
        // remove the notification and stop playback.
        radio.onBackPressed();
        radio.onBackPressed();
        main.pause().stop().destroy();
        assertTrue(settle(() -> notifications().getAllNotifications().isEmpty()));
        assertFalse(SongListContent.getStreamingSong().isPlaying());

        openRadio();
        clickAndAwaitReady(row(openStation(0), 1));
        assertTrue(SongListContent.getStreamingSong().isPlaying());
        // Two requests for this stream, one before the release and one after.
        assertEquals(2, backend.requests.stream().filter(r -> r.endsWith("/stream/9b1e01")).count());
    }

    @Test
    public void aStreamThatFailsIsReportedAndItsPositionNoLongerUpdated() {
        RecyclerView songs = openStation(0);
        synchronized (backend) { // the server loses the song's stream
            backend.state().getAsJsonObject("radio").getAsJsonArray("stations").get(0).getAsJsonObject()
                    .getAsJsonArray("songs").get(2).getAsJsonObject().addProperty("hash_exists", false);
        }
        synchronized (backend) { // a song the server has neither a stream nor an MP3 for
            backend.state().getAsJsonObject("radio").getAsJsonArray("stations").get(1).getAsJsonObject()
                    .getAsJsonArray("songs").get(1).getAsJsonObject().add("mp3_url", com.google.gson.JsonNull.INSTANCE);
        }
        // Row 3 is Midnight Echo, the third song, whose stream was just marked missing.
        row(songs, 3).performClick();
        // Exactly one error broadcast is expected.
        assertTrue(settle(() -> reports(Const.PS_ERROR_ACTION) == 1));
        // The stream request for the song is still sent.
        assertTrue(backend.requests.contains("GET music.service.example /streamer/api/stream/9b1e03"));
        // Counted after the error; 1.5 seconds of waiting must then add no position broadcast.
        int reported = reports(Const.PS_GETPOSANDDURATION_ACTION);
        AppDriver.settle(() -> false, 1500);
        assertEquals(reported, reports(Const.PS_GETPOSANDDURATION_ACTION));

        // A song with no stream at all is not taken as playing, so the next tap tries it again.
        radio.onBackPressed();
        AppDriver.settle(() -> false, 100);
        // Row 2 of Jazz Lounge is Late Train, the second song, which was left with a null mp3_url.
        View lateTrain = row(openStation(1), 2);
        int toggles = reports(Const.PS_TOGGLE_PLAY_ACTION);
        lateTrain.performClick();
        // A new toggle broadcast shows the tap was handled, even though nothing plays.
        assertTrue(settle(() -> reports(Const.PS_TOGGLE_PLAY_ACTION) > toggles));
        assertEquals("Late Train", SongListContent.getStreamingSong().getName());
        assertFalse(SongListContent.getStreamingSong().isPlaying());
        assertFalse(SongListContent.getStreamingSong().getItemParent().isSelected()); // its station row shows play
        assertEquals("0", radio.findViewById(R.id.ivControlPauseAndPlay).getTag());
    }

    @Test
    public void aRecreatedRadioScreenStillPausesAndPlays() throws Exception {
        clickAndAwaitReady(row(openStation(0), 1));
        // ShadowActivity holds the activity's controller in a private field; reflection reads it
        // so the new instance can be fetched after recreate.
        Field controller = ShadowActivity.class.getDeclaredField("controller");
        controller.setAccessible(true);
        ActivityController<?> screen = (ActivityController<?>) controller.get(Shadows.shadowOf(radio));
        radio.recreate(); // e.g. after a change of the system's language
        AppDriver.settle(() -> false, 100);
        // The controller now holds the recreated activity, while the old reference still points at
        // the destroyed one.
        radio = (MRadioActivity) screen.get();
        View playPause = radio.findViewById(R.id.ivControlPauseAndPlay);
        // Pause and play from the new screen must still reach the running player.
        playPause.performClick();
        assertTrue(settle(() -> !SongListContent.getStreamingSong().isPlaying() && "0".equals(playPause.getTag())));
        playPause.performClick();
        assertTrue(settle(() -> SongListContent.getStreamingSong().isPlaying() && "1".equals(playPause.getTag())));
    }

    @Test
    public void leavingAStationBeforeItsSongsArriveKeepsTheStationListUsable() {
        // Back right after play on a station: its songs are not loaded and nothing plays.
        row(list(R.id.rv_playingitem_stations), 1).findViewById(R.id.btnStationItemPlay).performClick();
        // Back is pressed only 100 ms after the tap.
        AppDriver.settle(() -> false, 100);
        radio.onBackPressed();
        idle(600);
        // No song was ever set to stream.
        assertNull(SongListContent.getStreamingSong());
        assertEquals(context.getString(R.string.featuredStations), text(radio, R.id.tvHeaderFragmentStationList));

        // Back while the station's songs are on their way: the loading dialog goes when they arrive.
        synchronized (backend) { // the server is slow to answer
            // While this block holds the backend's lock, the station's songs request gets no
            // answer, so back is pressed while they are still on their way.
            row(list(R.id.rv_playingitem_stations), 0).findViewById(R.id.imageView).performClick();
            idle(600);
            radio.onBackPressed();
            // The loading dialog must show while the answer is held back; this 2-second wait runs
            // inside the lock.
            assertTrue(AppDriver.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 2000));
        }
        // Once the lock is released the songs arrive and the dialog is dismissed.
        assertTrue(settle(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(context.getString(R.string.featuredStations), text(radio, R.id.tvHeaderFragmentStationList));
    }

    /**
     * Opens a station through its image in the station list and waits until its songs list has
     * more than the header row.
     */
    private RecyclerView openStation(int position) {
        row(list(R.id.rv_playingitem_stations), position).findViewById(R.id.imageView).performClick();
        idle(600);
        RecyclerView songs = list(R.id.rv_playingitem_songs);
        assertTrue(settle(() -> songs.getAdapter().getItemCount() > 1));
        return songs;
    }

    /**
     * Checks a song row's number, title, artist-and-album line and length.
     */
    private static void assertSongRow(View row, String number, String title, String artistAndAlbum, String time) {
        assertEquals(number, text(row, R.id.tvId));
        assertEquals(title, text(row, R.id.tv_song_title));
        assertEquals(artistAndAlbum, text(row, R.id.tvArtistAndAlbum));
        assertEquals(time, text(row, R.id.tvTimeSong));
    }

    // _____________HELPERS_____________

    /** Clicks the view and waits until the player service reports its stream ready. */
    private void clickAndAwaitReady(View view) {
        int before = readyReports();
        view.performClick();
        assertTrue(settle(() -> readyReports() > before));
    }

    private int readyReports() {
        return reports(Const.PS_STREAM_READY);
    }

    /** How many broadcasts of this action the player service has sent. */
    private static int reports(String action) {
        int n = 0;
        // The shadow keeps every broadcast sent through the application during the test, so
        // callers compare against a count taken before an action.
        for (Intent sent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) n++;
        }
        return n;
    }

    /** Lets this much time pass on the app's clock (delayed work, the player's position). */
    private static void idle(long millis) {
        // Runs pending started services first, then advances the main looper by this much, running
        // everything that falls due in that time.
        AppDriver.runStartedServices();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls the condition through AppDriver for up to 5000 ms while running services; callers
     * assert the result.
     */
    private boolean settle(java.util.function.BooleanSupplier until) {
        return AppDriver.settleWithServices(until, 5000);
    }

    private RecyclerView list(int id) {
        return radio.findViewById(id);
    }

    /** The row at this adapter position, scrolled into view and laid out. */
    private static View row(RecyclerView list, int position) {
        // Scrolling alone does not create the holder; measuring and laying out the list at its own
        // size binds the row, so findViewHolderForAdapterPosition can find it.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Makes a connected network of this type the active one, which is what the app's Wi-Fi check
     * reads.
     */
    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
