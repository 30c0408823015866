package ch.lordaro.mtel.selfcare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.activities.MRadioActivity;
import ch.lordaro.mtel.selfcare.activities.MainActivity;
import ch.lordaro.mtel.selfcare.data.ControllerContent;
import ch.lordaro.mtel.selfcare.data.SongListContent;
import ch.lordaro.mtel.selfcare.data.StationListContent;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.stub.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The radio screen, from the signed-in main screen: stations, songs, playback, search and the notification. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    private Context context;
    private Backend backend;
    private ActivityController<MainActivity> main;
    private MRadioActivity radio;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backend = Backend.start().reset();
        // The radio keeps its lists and player state in static fields, which outlive a test.
        StationListContent.ITEMS.clear();
        StationListContent.setSelectedStation(null);
        Field streaming = StationListContent.class.getDeclaredField("streamingStation");
        streaming.setAccessible(true);
        streaming.set(null, null);
        SongListContent.ITEMS.clear();
        SongListContent.setStreamingSong(null);
        ControllerContent.STATE_REPEAT = ControllerContent.STATE_SHUFFLE = false;
        Token.storeTokenAndMSISDN(context, SessionTest.SEED_TOKEN, SessionTest.MSISDN);
        MTelClient.setTokenID(SessionTest.SEED_TOKEN);
        setNetwork(ConnectivityManager.TYPE_WIFI);

        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.llMRadio_main).performClick();
        radio = (MRadioActivity) AppDriver.launch(Shadows.shadowOf(main.get()).getNextStartedActivity());
        assertTrue(settle(() -> list(R.id.rv_playingitem_stations).getAdapter().getItemCount() > 1));
    }

    @Test
    public void featuredStationsOnOpeningAndAllStationsOnViewAll() {
        assertEquals(context.getString(R.string.featuredStations), text(radio, R.id.tvHeaderFragmentStationList));
        RecyclerView stations = list(R.id.rv_playingitem_stations);
        assertEquals(3, stations.getAdapter().getItemCount()); // two featured stations and "view all"
        assertStation(row(stations, 0), "Rock Classics", "3 tracks", "1m 15s");
        assertStation(row(stations, 1), "Jazz Lounge", "2 tracks", "1m 15s");
        assertTrue(backend.requests.contains("GET media-host.example /uploaded/files/f3a1c9"));

        row(stations, 2).findViewById(R.id.tvViewAllStations).performClick();
        assertTrue(settle(() -> stations.getAdapter().getItemCount() == 3 && StationListContent.ITEMS.get(2).getId() == 13));
        assertEquals(context.getString(R.string.allStatitions), text(radio, R.id.tvHeaderFragmentStationList));
        assertStation(row(stations, 2), "Pop Hits", "2 tracks", "1m 0s");
    }

    private static void assertStation(View row, String name, String tracks, String time) {
        assertEquals(name, text(row, R.id.tvStationName));
        assertEquals(tracks, text(row, R.id.tvNumOfTracks));
        assertEquals(time, text(row, R.id.tvTime));
    }

    // _____________HELPERS_____________

    private boolean settle(java.util.function.BooleanSupplier until) {
        return AppDriver.settleWithServices(until, 5000);
    }

    private RecyclerView list(int id) {
        return radio.findViewById(id);
    }

    /** The row at this adapter position, scrolled into view and laid out. */
    private static View row(RecyclerView list, int position) {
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

    private void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
