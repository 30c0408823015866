package ch.lordaro.mtel.selfcare;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Base64;

import ch.lordaro.mtel.selfcare.activities.SplashActivity;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.selfcare.services.MyFirebaseInstanceIdService;
import ch.lordaro.mtel.selfcare.services.push.PushService;
import ch.lordaro.mtel.stub.Backend;
import ch.lordaro.mtel.stub.PushServer;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Calls & chat: contacts, chat, call history and push, signed in with the seed account, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ContactsChatTest {

    static final String OTHER = "436509876543";

    private Application context;
    private Backend backend;
    private Activity main;
    private final List<ServiceController<?>> services = new ArrayList<>();

    /** The host's contacts provider, holding the phone book as a phone does: one row per number, and the owner's profile. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String[] columns = {Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_THUMBNAIL_URI,
                    Phone.PHOTO_URI};
            MatrixCursor cursor = new MatrixCursor(columns);
            if (uri.equals(ContactsContract.Profile.CONTENT_URI)) {
                cursor.addRow(new Object[]{1, 1, "Marko Test", "+43 664 1234567", null, null});
            } else {
                cursor.addRow(new Object[]{2, 2, "Ana Horvat", "0650 9876543", null, null});
                cursor.addRow(new Object[]{3, 3, "Marko Test", "+43 664 1234567", null, null});
                cursor.addRow(new Object[]{4, 4, "Zora Kovač", "0664 5555555", null, null});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        context = RuntimeEnvironment.getApplication();
        backend = Backend.start().reset();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        Token.storeTokenAndMSISDN(context, SessionTest.SEED_TOKEN, SessionTest.MSISDN);
        main = AppDriver.launch(AppDriver.nextStarted(AppDriver.launch(SplashActivity.class), 1000));
    }

    @After
    public void tearDown() {
        for (ServiceController<?> service : services) service.destroy();
    }

    private JsonObject registration(String origin) {
        synchronized (backend) {
            return backend.state().getAsJsonObject("push_registrations").getAsJsonObject(origin);
        }
    }

    /** The next service the app asked the host to start with this class, or null. */
    private Intent startedService(Class<?> type) {
        for (Intent i; (i = Shadows.shadowOf(context).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    @Test
    public void mainScreenRegistersChatAndVoiceWithThePushProxyAndStartsTheTcpPushAlsoOnTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(AppDriver.settle(() -> registration("mtelvoice." + SessionTest.MSISDN) != null
                && registration("mtelchat." + SessionTest.MSISDN) != null, 5000));
        for (String origin : new String[]{"mtelchat.", "mtelvoice."}) {
            assertEquals(token, Backend.str(registration(origin + SessionTest.MSISDN), "token"));
            assertEquals("tcp", Backend.str(registration(origin + SessionTest.MSISDN), "platform"));
        }
        Intent push = startedService(PushService.class);
        assertEquals(SessionTest.MSISDN, push.getStringExtra("phoneNumber"));
        assertEquals(token, push.getStringExtra("token"));
        services.add(Robolectric.buildService(PushService.class, push).create().startCommand(0, 1));
        assertTrue(AppDriver.settle(() -> PushServer.connected("mtelchat." + SessionTest.MSISDN), 5000));

        // A new instance token: the host clears the old one and tells the app.
        FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("com.google.firebase.iid", 0).edit().clear().commit();
        backend.reset();
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        String newToken = FirebaseInstanceId.getInstance().getToken();
        assertNotEquals(token, newToken);
        assertTrue(AppDriver.settle(() -> registration("mtelvoice." + SessionTest.MSISDN) != null
                && registration("mtelchat." + SessionTest.MSISDN) != null, 5000));
        assertEquals(newToken, Backend.str(registration("mtelchat." + SessionTest.MSISDN), "token"));
        assertEquals(newToken, Backend.str(registration("mtelvoice." + SessionTest.MSISDN), "token"));
    }
}
