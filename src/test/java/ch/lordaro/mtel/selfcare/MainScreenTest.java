/*
 * Robolectric tests that drive the main screen as a signed-in user against the local stub backend.
 * The setup resets the backend, stores the seed session, launches the main screen and clears the
 * recorded requests; each test then taps views and checks the intents the screen starts or the
 * dialogs it shows. The slider test moves the main looper's clock forward to see the page advance
 * on its own, then walks all six pages and checks where each link leads. The Arena Sport test
 * swaps the shadowed active network between mobile and Wi-Fi to check that playback is refused on
 * mobile and that the player later fetches the stream the backend served.
 */
package ch.lordaro.mtel.selfcare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.activities.MContactsActivity;
import ch.lordaro.mtel.selfcare.activities.MNetFilmActivity;
import ch.lordaro.mtel.selfcare.activities.MRadioActivity;
import ch.lordaro.mtel.selfcare.activities.MSelfcareActivity;
import ch.lordaro.mtel.selfcare.activities.MainActivity;
import ch.lordaro.mtel.selfcare.activities.VideoPlayerActivity;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.stub.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main screen's slider and tiles, and Arena Sport, signed in with the seed account. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Set again before each test by setUp, so no state carries over between tests.
     */
    private Context context;
    private Backend backend;
    private Activity main;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The reset puts the stub back to its seed data, so accounts and recorded requests from
        // earlier tests do not leak in.
        backend = Backend.start().reset();
        // The session goes both into the app's storage and into the client, so the main screen
        // starts as signed in.
        Token.storeTokenAndMSISDN(context, SessionTest.SEED_TOKEN, SessionTest.MSISDN);
        MTelClient.setTokenID(SessionTest.SEED_TOKEN);
        main = AppDriver.launch(MainActivity.class);
        // The requests made while launching are dropped, so the empty-request check in the Arena
        // test sees only requests caused by the test's own taps.
        backend.requests.clear();
    }

    @Test
    public void sliderShowsEachPageAndAdvancesOnItsOwn() {
        TextView title = main.findViewById(R.id.tvText01_slider);
        TextView link = main.findViewById(R.id.tvText03_slider);
        ViewPager pager = main.findViewById(R.id.viewPage_slider);
        assertEquals(context.getString(R.string.mainSliderText0a), title.getText().toString());

        // Idling a little over four seconds of main-looper time lets the timed advance run; the
        // test expects exactly one step, from page 0 to page 1.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(context.getString(R.string.mainSliderText1a), title.getText().toString());
        // The link's target is kept as the view's tag, not as its text.
        assertEquals(context.getString(R.string.mainSliderText1c), link.getTag());

        // On each page the link opens the radio screen when its string is "mradio" in any case,
        // and otherwise sends a view intent whose data is that string.
        for (int page = 0; page < 6; page++) {
            pager.setCurrentItem(page);
            String target = context.getString(sliderLink(page));
            link.performClick();
            // Taking the next started intent removes it from the queue, so each pass sees only the
            // start caused by its own click.
            Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
            if (target.equalsIgnoreCase("mradio")) {
                assertEquals(MRadioActivity.class.getName(), opened.getComponent().getClassName());
            } else {
                assertEquals(Intent.ACTION_VIEW, opened.getAction());
                assertEquals(target, opened.getDataString());
            }
        }
    }

    /**
     * Maps a page index from 0 to 5 to the string resource of that page's link; any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    private static int sliderLink(int page) {
        return new int[]{R.string.mainSliderText0c, R.string.mainSliderText1c, R.string.mainSliderText2c,
                R.string.mainSliderText3c, R.string.mainSliderText4c, R.string.mainSliderText5c}[page];
    }

    @Test
    public void tilesOpenTheirScreens() {
        assertOpens(R.id.llMyServices_main, MSelfcareActivity.class);
        assertOpens(R.id.llMRadio_main, MRadioActivity.class);
        assertOpens(R.id.llNetFilm_main, MNetFilmActivity.class);
        Intent contacts = assertOpens(R.id.llCallsChat_main, MContactsActivity.class);
        // The default of 0 means a missing extra fails the check instead of passing.
        assertEquals(36, contacts.getIntExtra("KEY_INIT_CONTACTS_SCR", 0));

        main.findViewById(R.id.llStoreLocator_main).performClick();
        Intent store = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://mtel.at/"));
    }

    /**
     * Clicks the tile, takes the next started intent and compares its target class; if nothing was
     * started the intent is null and the test fails with a NullPointerException.
     */
    private Intent assertOpens(int tile, Class<? extends Activity> screen) {
        main.findViewById(tile).performClick();
        Intent opened = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        return opened;
    }

    @Test
    public void arenaSportPlaysTheServedStreamOnWifiOnly() {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        main.findViewById(R.id.llMArena_main).performClick();
        // The condition never holds, so this waits out the full 500 ms and gives the tap time to
        // show its dialog.
        AppDriver.settle(() -> false, 500);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // On mobile data the tap must not reach the backend at all.
        assertTrue(backend.requests.isEmpty());
        assertEquals(null, Shadows.shadowOf(main).getNextStartedActivity());
        dialog.dismiss();

        setNetwork(ConnectivityManager.TYPE_WIFI);
        main.findViewById(R.id.llMArena_main).performClick();
        // Waits up to five seconds for the screen to start the player once the stream link reply
        // is handled.
        Intent video = AppDriver.nextStarted(main, 5000);
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://carrier.example/arena/live.m3u8", video.getStringExtra("KEY_VIDEO_LINK"));

        // The stub logs each request as method, host and path, which is the form the check on the
        // next line uses.
        AppDriver.launch(video);
        assertTrue(AppDriver.settle(() -> backend.requests.contains("GET carrier.example /arena/live.m3u8"), 5000));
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
