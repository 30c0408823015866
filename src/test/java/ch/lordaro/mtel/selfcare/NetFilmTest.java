/*
 * Robolectric tests that start the app at the splash screen with the seed session stored, open
 * NetFilm through the main screen's tile, and drive its catalogue grid, search, details views and
 * the start of streaming against the stub backend. setUp resets the backend and turns Wi-Fi on;
 * openNetFilm must run before any helper that reads netFilm or grid, since it is what fills both
 * fields. The helpers read card titles from the grid's current children, wait for the details
 * content to show, and read the message of the latest dialog. Tests steer the screen into each
 * branch by changing the shadowed network type, the activity manager's list of running services,
 * the stub's server-side session, or the screen qualifier.
 */
package ch.lordaro.mtel.selfcare;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.activities.MNetFilmActivity;
import ch.lordaro.mtel.selfcare.activities.SplashActivity;
import ch.lordaro.mtel.selfcare.activities.VideoPlayerActivity;
import ch.lordaro.mtel.selfcare.services.PlayerControllerService;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.stub.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** NetFilm from the app's start, signed in with the seed account: catalogue, search, details, streaming. */
@RunWith(RobolectricTestRunner.class)
public class NetFilmTest {

    /**
     * Expected titles in display order; they are compared with list equality, so both order and
     * count matter.
     */
    private static final List<String> MOVIES = Arrays.asList("Noćni voz", "Kuća na jezeru", "Granica");
    private static final List<String> SHOWS = Arrays.asList("Planinska straža", "Kućni ljekar");

    private Application context;
    private Backend backend;
    /**
     * Null until openNetFilm runs.
     */
    private MNetFilmActivity netFilm;
    private RecyclerView grid;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        backend = Backend.start().reset();
        // Wi-Fi is on by default because the streaming paths need it; single tests switch to
        // mobile where they check the refusal.
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    /** Starts the app with the seed account's stored session, taps the NetFilm tile and waits for the catalogue. */
    private void openNetFilm() {
        Token.storeTokenAndMSISDN(context, SessionTest.SEED_TOKEN, SessionTest.MSISDN);
        // The splash screen's next started activity is launched as the main screen, with up to one
        // second to appear.
        Activity main = AppDriver.launch(AppDriver.nextStarted(AppDriver.launch(SplashActivity.class), 1000));
        main.findViewById(R.id.llNetFilm_main).performClick();
        netFilm = (MNetFilmActivity) AppDriver.launch(AppDriver.nextStarted(main, 1000));
        grid = netFilm.findViewById(R.id.rvSearchVideo);
        // Fails the test if the catalogue shows no card within five seconds.
        assertTrue(AppDriver.settle(() -> grid.getChildCount() > 0, 5000));
    }

    /**
     * Waits 100 ms first so that pending replies and layout land, then reads only the grid's
     * attached children, in on-screen order.
     */
    private List<String> shownTitles() {
        AppDriver.settle(() -> false, 100);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) titles.add(text(grid.getChildAt(i), R.id.tvTitleRowSearch));
        return titles;
    }

    /**
     * Returns the first attached card with that exact title, and throws an AssertionError when
     * none matches.
     */
    private View cardOf(String title) {
        shownTitles();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (title.equals(text(grid.getChildAt(i), R.id.tvTitleRowSearch))) return grid.getChildAt(i);
        }
        throw new AssertionError("no card " + title);
    }

    /** The full-screen details, once their content shows. */
    private View detailsShown() {
        // The one-element array lets the lambda hand out the view it found, since a lambda can
        // only capture effectively final locals.
        View[] details = new View[1];
        // The view is looked up again on each poll because the details are added to the screen
        // only after the click is handled.
        assertTrue(AppDriver.settle(() -> (details[0] = netFilm.findViewById(R.id.llVideoDetailsContent)) != null
                && details[0].getVisibility() == View.VISIBLE, 5000));
        return details[0];
    }

    /**
     * Throws a ClassCastException if the id is not a TextView, and a NullPointerException if no
     * view has that id.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString().trim();
    }

    @Test
    public void catalogueShowsMoviesInAGridAndTheToggleShowsShows() {
        openNetFilm();
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(MOVIES, shownTitles());
        assertEquals("2015", text(grid.getChildAt(0), R.id.tvYearRowSearch));
        ImageView cover = grid.getChildAt(0).findViewById(R.id.ivCoverRowSearch);
        // The served thumbnail (80 x 120) replaces the placeholder.
        // Picasso hands loaded images on in batches after a delay on the host's clock, so the clock goes on too.
        assertTrue(AppDriver.settle(() -> {
            // Each poll also moves the main looper on by 50 ms, so delayed batches get delivered.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A width of 80 tells the served thumbnail apart from the placeholder drawable.
            return cover.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 80;
        }, 5000));
        // The thumbnail comes from a different host than the large cover checked in the details
        // test.
        assertTrue(backend.requests.contains("GET www.netfilm.tv /covers/thumbs/nocni_voz.png"));

        // The toggle switches the same grid from movies to shows.
        netFilm.findViewById(R.id.rbShows).performClick();
        assertEquals(SHOWS, shownTitles());
        assertEquals("2018", text(grid.getChildAt(0), R.id.tvYearRowSearch));
    }

    @Test
    public void searchFindsMoviesAndShowsAndCollapsingOrTheLogoBringsAllBack() {
        openNetFilm();
        Toolbar toolbar = netFilm.findViewById(R.id.nfToolbar);
        // The toolbar's first child is taken as the logo.
        View logo = toolbar.getChildAt(0);
        MenuItem search = toolbar.getMenu().findItem(R.id.search_om);

        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("kuć", true);
        // The lower-case query must match the capitalised title, and only the movie shows while
        // the movies toggle is on; the wait covers the reply arriving later.
        assertTrue(AppDriver.settle(() -> shownTitles().equals(Collections.singletonList("Kuća na jezeru")), 5000));
        // Switching the toggle during a search filters the same query's results to shows.
        netFilm.findViewById(R.id.rbShows).performClick();
        assertEquals(Collections.singletonList("Kućni ljekar"), shownTitles());
        search.collapseActionView();
        // Collapsing the search brings back the full shows list.
        assertEquals(SHOWS, shownTitles());

        // The toolbar hides the logo while the search is open. Collapsed before the reply came, the results
        // show with the logo back, and the logo brings all back.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("planinska", true);
        // Collapsing straight after submitting means the reply arrives after the search is closed;
        // the next line expects its results to show anyway.
        search.collapseActionView();
        assertTrue(AppDriver.settle(() -> shownTitles().equals(Collections.singletonList("Planinska straža")), 5000));
        logo.performClick();
        assertEquals(SHOWS, shownTitles());
    }

    @Test
    public void movieDetailsShowFullScreenAndBackReturnsToTheCatalogue() {
        openNetFilm();
        cardOf("Noćni voz").performClick();
        View details = detailsShown();
        // The fragment sits in the activity's content area instead of a dialog, which is what full
        // screen means here; the null dialog on the next line confirms it.
        DialogFragment fragment = (DialogFragment) netFilm.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        assertNull(fragment.getDialog());
        assertEquals("Noćni voz", text(details, R.id.tvTitleDetail));
        assertEquals("7.4", text(details, R.id.tvRatingValueDetails));
        assertEquals("Glumci: Ana Babić, Luka Horvat", text(details, R.id.tvGlumciDetails));
        // The producer and scenario lines start with their label strings followed by a space.
        assertEquals(context.getString(R.string.text_PRODUCENT) + " Kino Dom Banja Luka",
                text(details, R.id.tvProducentDetails));
        assertEquals(context.getString(R.string.text_SCENARIO) + " Eva Lang", text(details, R.id.tvScenarioDetails));
        assertEquals("Jedan voz, jedna noć, troje stranaca.", text(details, R.id.tvDescriptionDetail));
        // The episode spinner stays hidden for a movie.
        assertEquals(View.GONE, details.findViewById(R.id.spShowEpisodes).getVisibility());
        assertTrue(AppDriver.settle(() -> backend.requests.contains("GET www.videoservice.example /covers/nocni_voz.png"),
                5000));

        // Back must close only the details; the activity keeps running and the grid still shows
        // the movies.
        netFilm.onBackPressed();
        AppDriver.settle(() -> false, 200);
        assertFalse(netFilm.isFinishing());
        assertNull(netFilm.findViewById(R.id.llVideoDetailsContent));
        assertEquals(MOVIES, shownTitles());
    }

    @Test
    @Config(qualifiers = "large")
    public void showDetailsListItsEpisodesInADialogOnLargeScreens() {
        openNetFilm();
        netFilm.findViewById(R.id.rbShows).performClick();
        cardOf("Planinska straža").performClick();
        AppDriver.settle(() -> ShadowDialog.getLatestDialog() != null, 2000);
        // On large screens the details live in the dialog's views, not in the activity's.
        View details = ShadowDialog.getLatestDialog().findViewById(R.id.llVideoDetailsContent);
        Spinner episodes = ShadowDialog.getLatestDialog().findViewById(R.id.spShowEpisodes);
        assertTrue(AppDriver.settle(() -> details.getVisibility() == View.VISIBLE && episodes.getCount() > 0, 5000));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Planinska straža", text(details, R.id.tvTitleDetail));
        // The dialog shows its content at a readable width, not at the close button's.
        assertTrue(details.getWidth() > context.getResources().getDisplayMetrics().widthPixels / 2);
        assertEquals(View.VISIBLE, episodes.getVisibility());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < episodes.getCount(); i++) titles.add((String) episodes.getItemAtPosition(i));
        // Episodes are listed as number, full stop and title, starting at 1.
        assertEquals(Arrays.asList("1. Lavina", "2. Magla", "3. Povratak"), titles);
    }

    @Test
    @Config(qualifiers = "large")
    public void startStreamingPausesTheRadioAndPlaysTheChosenEpisodeThenBackReturns() {
        // Listing the radio player service as running makes the player's start send that service a
        // pause action.
        ActivityManager.RunningServiceInfo radio = new ActivityManager.RunningServiceInfo();
        radio.service = new ComponentName(context, PlayerControllerService.class);
        Shadows.shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(radio));
        openNetFilm();
        netFilm.findViewById(R.id.rbShows).performClick();
        cardOf("Planinska straža").performClick();
        AppDriver.settle(() -> ShadowDialog.getLatestDialog().findViewById(R.id.spShowEpisodes) != null, 2000);
        Dialog details = ShadowDialog.getLatestDialog();
        Spinner episodes = details.findViewById(R.id.spShowEpisodes);
        assertTrue(AppDriver.settle(() -> episodes.getCount() == 3, 5000));
        // Selects the second episode; the link checked below is the one for that episode.
        episodes.setSelection(1);
        details.findViewById(R.id.btnStartStreamingDetail).performClick();

        Intent video = AppDriver.nextStarted(netFilm, 5000);
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://www.videoservice.example/hls/6012.m3u8", video.getStringExtra("KEY_VIDEO_LINK"));
        assertEquals("Planinska straža", video.getStringExtra("KEY_VIDEO_TITLE"));
        // Drains the services started by earlier screens, so the next read is the one the player
        // starts.
        while (Shadows.shadowOf(context).getNextStartedService() != null) { /* services of earlier screens */ }

        Activity player = AppDriver.launch(video);
        assertEquals(Const.PS_NETFILM_PAUSE_ACTION, Shadows.shadowOf(context).getNextStartedService().getAction());
        View buffering = player.findViewById(R.id.pb_video_player);
        // The buffering indicator turning GONE is taken as playback having started.
        assertTrue(AppDriver.settle(() -> buffering.getVisibility() == View.GONE, 5000));
        assertTrue(backend.requests.contains("GET www.videoservice.example /hls/6012.m3u8"));

        // Starting the stream has closed the details dialog by this point.
        assertFalse(details.isShowing());
        player.onBackPressed();
        assertTrue(player.isFinishing());
        assertFalse(netFilm.isFinishing());
        // Back from the player returns to the catalogue, still on the shows toggle.
        assertEquals(SHOWS, shownTitles());
    }

    @Test
    public void startStreamingOffWifiOrWithoutValidSessionShowsTheMessage() {
        openNetFilm();
        cardOf("Granica").performClick();
        detailsShown();

        setNetwork(ConnectivityManager.TYPE_MOBILE);
        netFilm.findViewById(R.id.btnStartStreamingDetail).performClick();
        assertTrue(AppDriver.settle(() -> message().contains("WiFi"), 5000));
        ShadowDialog.getLatestDialog().dismiss();

        // The session ends at the server (signed out elsewhere).
        backend.accountByToken(SessionTest.SEED_TOKEN).remove("token");
        setNetwork(ConnectivityManager.TYPE_WIFI);
        netFilm.findViewById(R.id.btnStartStreamingDetail).performClick();
        assertTrue(AppDriver.settle(() -> context.getString(R.string.err_msg_notLogedIN).equals(message()), 5000));
        // A rejected session must not start the player.
        assertNull(Shadows.shadowOf(netFilm).getNextStartedActivity());
    }

    @Test
    public void startStreamingThenHomeBeforeTheLinksArriveStillStartsThePlayer() {
        openNetFilm();
        cardOf("Granica").performClick();
        detailsShown();
        netFilm.findViewById(R.id.btnStartStreamingDetail).performClick();
        // Home: the screen pauses, stops and saves its state before the links reply is handled.
        Instrumentation host = new Instrumentation();
        host.callActivityOnPause(netFilm);
        host.callActivityOnStop(netFilm);
        host.callActivityOnSaveInstanceState(netFilm, new Bundle());

        // The player must still start even though the screen was stopped and saved its state
        // before the reply.
        Intent video = AppDriver.nextStarted(netFilm, 5000);
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
    }

    /**
     * Returns an empty string when no dialog is showing, so settle conditions can poll it safely;
     * a showing dialog without a standard message view fails the test.
     */
    private static String message() {
        if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) return "";
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertNotNull(message);
        return message.getText().toString();
    }

    /**
     * Replaces the active network with a connected, available network of the given type and
     * subtype 0.
     */
    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
