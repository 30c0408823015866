/*
 * Drives the calls-and-chat screens end to end under Robolectric: each test resets the backend,
 * installs a fixed contacts provider, signs in by storing the seed token, and reaches the main
 * screen through the splash screen. Tests then act as the user (taps, typed text, permission
 * answers) or as the outside world (another phone posting a chat message, a Firebase data push,
 * the push server dropping a connection). They check the app's lists, notifications, local
 * database and the state the backend recorded. AppDriver.settle polls against real time, so the
 * millisecond limits bound how long the app may take to react. Services that the app starts are
 * run by AppDriver.settleWithServices or built by the test itself, and tearDown destroys both
 * kinds.
 */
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
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.activities.ConversationActivity;
import ch.lordaro.mtel.selfcare.activities.InCallActivity;
import ch.lordaro.mtel.selfcare.activities.MContactsActivity;
import ch.lordaro.mtel.selfcare.activities.SplashActivity;
import ch.lordaro.mtel.selfcare.data.ChatBean;
import ch.lordaro.mtel.selfcare.data.ContactBean;
import ch.lordaro.mtel.selfcare.data.VoipBean;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.selfcare.services.MyFirebaseInstanceIdService;
import ch.lordaro.mtel.selfcare.services.MyFirebaseMessagingService;
import ch.lordaro.mtel.selfcare.services.push.PushService;
import ch.lordaro.mtel.selfcare.util.DBHelper;
import ch.lordaro.mtel.stub.Backend;
import ch.lordaro.mtel.stub.PushServer;
import ch.lordaro.mtel.voice.service.VoiceService;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Calls & chat: contacts, chat, call history and push, signed in with the seed account, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ContactsChatTest {

    /**
     * The international forms of the second and third phone-book numbers, which PhoneBook writes
     * in local form (leading 0, spaces); MARKO is expected to have an account and ZORA is not.
     */
    static final String MARKO = "436509876543";
    static final String ZORA = "436645555555";

    private Application context;
    private Backend backend;
    /**
     * The screen the splash screen leads to once the seed token is stored; tests open calls and
     * chat from its tile.
     */
    private Activity main;
    /**
     * Services that a test builds itself rather than through AppDriver; tearDown destroys each
     * one.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    /** The host's contacts provider, holding the phone book as a phone does: one row per number, and the owner's profile. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Each query returns the same fixed rows whatever projection, selection or order it is
            // given.
            String[] columns = {Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_THUMBNAIL_URI,
                    Phone.PHOTO_URI};
            MatrixCursor cursor = new MatrixCursor(columns);
            // The profile URI yields only the owner; the owner's number also appears among the
            // ordinary rows.
            if (uri.equals(ContactsContract.Profile.CONTENT_URI)) {
                cursor.addRow(new Object[]{1, 1, "Ana Horvat", "+43 664 1234567", null, null});
            } else {
                cursor.addRow(new Object[]{2, 2, "Ana Horvat", "+43 664 1234567", null, null});
                cursor.addRow(new Object[]{3, 3, "Marko Petrović", "0650 9876543", null, null});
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
            // Writes are accepted and ignored, so the phone book never changes during a test.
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
        context = RuntimeEnvironment.getApplication();
        // Resetting first clears the registrations, conversations and request log left by earlier
        // tests, which the assertions poll for.
        backend = Backend.start().reset();
        // Registered before any screen starts, since the app may query contacts as soon as it
        // opens.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        newInstanceToken();
        // Storing the token before the splash screen runs makes it go on to the signed-in main
        // screen.
        Token.storeTokenAndMSISDN(context, SessionTest.SEED_TOKEN, SessionTest.MSISDN);
        // Launches whatever the splash screen starts within a second; if it starts nothing,
        // nextStarted gives null.
        main = AppDriver.launch(AppDriver.nextStarted(AppDriver.launch(SplashActivity.class), 1000));
    }

    /** Has the Firebase stand-in issue a new token (also so that no push service left by an earlier test gets this one's pushes). */
    private static void newInstanceToken() {
        // Clearing these preferences makes the next getToken return a new token, which the
        // token-refresh test checks with assertNotEquals.
        FirebaseApp.getInstance().getApplicationContext().getSharedPreferences("com.google.firebase.iid", 0).edit().clear().commit();
    }

    @After
    public void tearDown() {
        for (ServiceController<?> service : services) service.destroy();
        // stopService does nothing for a class that is not running, so these two calls suit every
        // test.
        AppDriver.stopService(PushService.class);
        AppDriver.stopService(VoiceService.class);
    }

    private JsonObject registration(String origin) {
        // The app's requests reach the backend from other threads while the test polls, so the
        // read takes the same monitor as conversationWith.
        synchronized (backend) {
            // Null until the app has registered that origin, which the tests poll for with settle.
            return backend.state().getAsJsonObject("push_registrations").getAsJsonObject(origin);
        }
    }

    /** The next service the app asked the host to start with this class, or null. */
    private Intent startedService(Class<?> type) {
        // Intents of other classes are consumed while searching, so neither later calls nor
        // AppDriver.runStartedServices will see them.
        for (Intent i; (i = Shadows.shadowOf(context).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }

    @Test
    public void mainScreenRegistersChatAndVoiceWithThePushProxyAndStartsTheTcpPushAlsoOnTokenRefresh() throws IOException {
        // The token that both origins must be registered with, and that must never appear in the
        // logs checked below.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertTrue(AppDriver.settle(() -> registration("mtelvoice." + SessionTest.MSISDN) != null
                && registration("mtelchat." + SessionTest.MSISDN) != null, 5000));
        for (String origin : new String[]{"mtelchat.", "mtelvoice."}) {
            assertEquals(token, Backend.str(registration(origin + SessionTest.MSISDN), "token"));
            assertEquals("tcp", Backend.str(registration(origin + SessionTest.MSISDN), "platform"));
        }
        // The host runs the push service that the app started; it pings with the registered token.
        assertTrue(AppDriver.settleWithServices(() -> PushServer.connected("mtelchat." + SessionTest.MSISDN), 5000));
        // The token goes to the push proxy and the push server, not into the system log.
        for (String tag : new String[]{"DTag", "PUSH_TCP_CLIENT"}) {
            // Every message logged under either tag is checked, and the failure message shows the
            // one that leaked.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) assertFalse(item.msg, item.msg.contains(token));
        }

        // A new instance token: the host clears the old one and tells the app.
        newInstanceToken();
        // After the reset the registrations are null again, so the same non-null polling detects
        // the new ones.
        backend.reset();
        // Calls onTokenRefresh directly, as the host would after issuing a new token.
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        String newToken = FirebaseInstanceId.getInstance().getToken();
        assertNotEquals(token, newToken);
        assertTrue(AppDriver.settle(() -> registration("mtelvoice." + SessionTest.MSISDN) != null
                && registration("mtelchat." + SessionTest.MSISDN) != null, 5000));
        assertEquals(newToken, Backend.str(registration("mtelchat." + SessionTest.MSISDN), "token"));
        assertEquals(newToken, Backend.str(registration("mtelvoice." + SessionTest.MSISDN), "token"));
        // The push client goes on with the new token: another account's message is pushed, and the app fetches it.
        assertTrue(AppDriver.settleWithServices(() -> PushServer.connected("mtelchat." + SessionTest.MSISDN), 5000));
        sendAs(MARKO, SessionTest.MSISDN, "Bok Ana");
        // The delivered field appears in the server conversation only once the app has fetched the
        // message after the push and reported delivery.
        assertTrue(AppDriver.settleWithServices(() -> conversationWith(MARKO).has("delivered"), 5000));
    }

    /** Taps the calls & chat tile and answers the permission request as the user would. */
    private Activity openCallsAndChat(boolean grant) {
        main.findViewById(R.id.llCallsChat_main).performClick();
        // getNextStartedActivity only returns the intent; AppDriver.launch then creates and shows
        // the screen.
        return answerPermissions(AppDriver.launch(Shadows.shadowOf(main).getNextStartedActivity()), grant);
    }

    private Activity answerPermissions(Activity screen, boolean grant) {
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(screen).getLastRequestedPermission();
        if (request != null) {
            // Each requested permission is answered with 0 (PERMISSION_GRANTED) or -1
            // (PERMISSION_DENIED).
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, grant ? 0 : -1);
            // Permissions are granted before the callback, so checks made inside
            // onRequestPermissionsResult already see them.
            if (grant) Shadows.shadowOf(context).grantPermissions(request.requestedPermissions);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // Lets the UI work posted by the permission result run, and also covers screens that asked
        // for nothing.
        AppDriver.settle(() -> false, 300);
        return screen;
    }

    /** The rows of a list, each as the texts of the given fields. */
    static List<String> rows(Activity screen, int list, int... fields) {
        RecyclerView rv = screen.findViewById(list);
        List<String> rows = new ArrayList<>();
        // Only children the RecyclerView has laid out are read, so rows scrolled out of view are
        // missing.
        for (int i = 0; i < rv.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            for (int field : fields) {
                TextView t = rv.getChildAt(i).findViewById(field);
                // Fields are joined with "|", so fields with texts A, B and 1 give "A|B|1"; a
                // missing field is skipped, not left empty.
                if (t != null) row.append(row.length() > 0 ? "|" : "").append(t.getText());
            }
            // A row with none of the fields is left out rather than added as an empty string.
            if (row.length() > 0) rows.add(row.toString());
        }
        return rows;
    }

    private static View row(Activity screen, int list, int field, String text) {
        RecyclerView rv = screen.findViewById(list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(field);
            // Returns the first row whose field text equals the text exactly; on failure the
            // message lists the rows that exist.
            if (t != null && text.equals(t.getText().toString())) return rv.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + rows(screen, list, field));
    }

    /** Another phone sends a chat message to the chat server, in a second of its own (sent_on counts seconds). */
    private static void sendAs(String from, String to, String text) throws IOException {
        long second = System.currentTimeMillis() / 1000;
        // Waits until the wall-clock second changes, at most 1.1 s: a call at x.7 s waits about
        // 0.3 s, so two sends never share a sent_on second.
        AppDriver.settle(() -> System.currentTimeMillis() / 1000 > second, 1100);
        HttpURLConnection c = (HttpURLConnection) new URL("https://chat.example/chat2/message").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The JSON is built by concatenation, so the texts must not contain quotes; the group
            // send passes to as MSISDN","ZORA on purpose to get a two-recipient array.
            out.write(("{\"from\":\"" + from + "\",\"to\":[\"" + to + "\"],\"payload\":\"" + text
                    + "\",\"msg_uuid\":\"" + UUID.randomUUID() + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        // The server must accept the message; any other status fails the test here.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** A Firebase data message as the push proxy sends it (the same origin, message and timestamp as a TCP push). */
    private void firebasePush(String origin, String payload, long timestampSeconds) {
        Map<String, String> data = new HashMap<>();
        data.put("origin", origin);
        // NO_WRAP keeps the Base64 text free of line breaks inside the data map.
        data.put("message", Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        data.put("timestamp", String.valueOf(timestampSeconds));
        // Each push gets a new service instance, and onMessageReceived runs synchronously on the
        // test thread.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("push proxy", data));
    }

    private Notification chatNotification() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted under id 8686, or null when none is showing.
        return Shadows.shadowOf(nm).getNotification(8686);
    }

    private JsonObject conversationWith(String origin) {
        synchronized (backend) {
            for (JsonElement e : backend.state().getAsJsonObject("chat").getAsJsonArray("conversations")) {
                // Matches any conversation whose JSON contains the number as a quoted string,
                // group conversations included; the first match in the backend's list wins.
                if (e.toString().contains("\"" + origin + "\"")) return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails when the latest dialog has already been dismissed.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void callsAndChatAsksForThePermissionsThenShowsTheThreeTabsOrTheDeniedMessage() throws IOException {
        Activity denied = openCallsAndChat(false);
        assertTrue(Arrays.asList(Shadows.shadowOf(denied).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.READ_CONTACTS));
        // Denying READ_CONTACTS shows the explanation dialog instead of the tabs.
        assertEquals(context.getString(R.string.permission_denited_info), dialogMessage());
        // A pager without an adapter shows that the tabs were never set up.
        assertNull(((ViewPager) denied.findViewById(R.id.viewPager)).getAdapter());
        sendAs(MARKO, SessionTest.MSISDN, "Bok");
        firebasePush("mtelchat." + SessionTest.MSISDN, "{\"msg\":\"message\"}", System.currentTimeMillis() / 1000);
        // Even with permissions denied, the push still leads the app to fetch the message and
        // report it delivered.
        assertTrue(AppDriver.settle(() -> backend.requests.contains("POST chat.example /chat2/delivered"), 5000));

        Activity screen = openCallsAndChat(true);
        TabLayout tabs = screen.findViewById(R.id.slidingTabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(context.getString(R.string.tabChats), tabs.getTabAt(0).getText().toString());
        assertEquals(context.getString(R.string.tabCallHistory), tabs.getTabAt(1).getText().toString());
        assertEquals(context.getString(R.string.tabContacts), tabs.getTabAt(2).getText().toString());
        // After the grant the pager opens on the third tab, contacts, at index 2.
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void contactsListsThePhoneBookNumbersThatHaveAccountsAndTheSearchFiltersThem() {
        Activity screen = openCallsAndChat(true);
        // The owner and MARKO are listed in phone-book order; ZORA's entry is expected to be left
        // out.
        assertTrue(AppDriver.settle(() -> rows(screen, R.id.rvContacts, R.id.tvName_cont)
                .equals(Arrays.asList("Ana Horvat", "Marko Petrović")), 5000));

        ((EditText) screen.findViewById(R.id.etSearchInput)).setText("aR");
        // The search ignores case: "aR" matches "ar" in MARKO's name only; the owner's name has no
        // "ar".
        assertTrue(AppDriver.settle(() -> rows(screen, R.id.rvContacts, R.id.tvName_cont)
                .equals(Arrays.asList("Marko Petrović")), 2000));
        screen.findViewById(R.id.ivCancelSearch).performClick();
        // Cancelling clears the filter, and both contacts come back.
        assertTrue(AppDriver.settle(() -> rows(screen, R.id.rvContacts, R.id.tvName_cont).size() == 2, 2000));
    }

    @Test
    public void chatButtonOpensANewConversationOrTheOneWithThatContact() throws IOException {
        Activity screen = openCallsAndChat(true);
        AppDriver.settle(() -> rows(screen, R.id.rvContacts, R.id.tvName_cont).size() == 2, 5000);
        row(screen, R.id.rvContacts, R.id.tvName_cont, "Marko Petrović").findViewById(R.id.ivChat_cont).performClick();
        Intent chat = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        // A contact without a conversation opens with chat id 1, before any server conversation
        // exists.
        assertEquals(1, chat.getLongExtra("KEY_CHAT_ID", -1));
        assertEquals("Marko Petrović", chat.getStringExtra("KEY_CHAT_NAME"));
        assertEquals(MARKO, chat.getStringExtra("KEY_CHAT_NUMBER"));

        // The direct message comes first, so the two-party conversation precedes the group one in
        // the backend's list.
        sendAs(MARKO, SessionTest.MSISDN, "Bok");
        // Marko also writes in a group with Ana and Zora; his chat button still opens the conversation of the two.
        sendAs(MARKO, SessionTest.MSISDN + "\",\"" + ZORA, "Bok svima");
        // Opening the screen again makes the app load the two new messages.
        Activity again = openCallsAndChat(true);
        // The delivered request shows that the app has fetched the messages before the contact's
        // chat button is tapped.
        assertTrue(AppDriver.settle(() -> backend.requests.contains("POST chat.example /chat2/delivered"), 5000));
        AppDriver.settle(() -> rows(again, R.id.rvContacts, R.id.tvName_cont).size() == 2, 5000);
        row(again, R.id.rvContacts, R.id.tvName_cont, "Marko Petrović").findViewById(R.id.ivChat_cont).performClick();
        chat = Shadows.shadowOf(again).getNextStartedActivity();
        // conversationWith returns the first conversation listing MARKO, the two-party one, which
        // the chat button must open rather than the group.
        assertEquals(conversationWith(MARKO).get("id").getAsLong(), chat.getLongExtra("KEY_CHAT_ID", -1));
    }

    @Test
    public void sendShowsTheMessageAtOnceAndTheSenderServiceMarksItSentInTheServersConversation() throws IOException {
        // ZORA writes first, so her conversation exists for the switch later in the test.
        sendAs(ZORA, SessionTest.MSISDN, "Jesi li tu?");
        Activity screen = openCallsAndChat(true);
        AppDriver.settle(() -> rows(screen, R.id.rvContacts, R.id.tvName_cont).size() == 2, 5000);
        row(screen, R.id.rvContacts, R.id.tvName_cont, "Marko Petrović").findViewById(R.id.ivChat_cont).performClick();
        Activity chat = AppDriver.launch(Shadows.shadowOf(screen).getNextStartedActivity());

        chat.findViewById(R.id.ivSendMessageChat_conv).performClick();
        AppDriver.settle(() -> ShadowDialog.getLatestDialog() != null, 5000);
        // An empty message only shows the validation dialog.
        assertEquals(context.getString(R.string.err_validation_EMPTY_CHAT_MESSAGE), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // Clears earlier start requests, so settleWithServices only runs the sender services that
        // the sends below start.
        Shadows.shadowOf(context).clearStartedServices();

        send(chat, "Zdravo Marko");
        send(chat, "Kako si?");
        // Both messages show at once from the local database, while the server has no conversation
        // with MARKO yet.
        assertEquals(Arrays.asList("Zdravo Marko", "Kako si?"), rows(chat, R.id.rvChatConversation_conv, R.id.tvMessage_conv));
        assertNull(conversationWith(MARKO));
        // The host runs the sender service: one message a pass, the next pass half a second after a send.
        assertTrue(AppDriver.settleWithServices(() -> conversationWith(MARKO) != null
                && conversationWith(MARKO).toString().contains("\"message\":\"Kako si?\""), 5000));
        // The server's conversation id is also the group id under which the app keeps the messages
        // locally.
        long id = conversationWith(MARKO).get("id").getAsLong();
        assertTrue(conversationWith(MARKO).toString().contains("\"message\":\"Zdravo Marko\""));
        assertTrue(AppDriver.settle(() -> {
            List<ChatBean> sent = new DBHelper(context).getChatConversationWithGID(id);
            // Both local rows must be marked sent (getSent() == 1) once the server has them.
            return sent.size() == 2 && sent.get(0).getSent() == 1 && sent.get(1).getSent() == 1;
        }, 5000));
        assertEquals(Arrays.asList("Zdravo Marko", "Kako si?"), rows(chat, R.id.rvChatConversation_conv, R.id.tvMessage_conv));

        // The next one is still queued when the user has gone on to Zora's conversation.
        send(chat, "Gdje si?");
        // Leaves the conversation while "Gdje si?" may still wait in the sender's queue.
        chat.findViewById(R.id.ivBackBtn_ac).performClick();
        ((TabLayout) screen.findViewById(R.id.slidingTabs)).getTabAt(0).select();
        AppDriver.settle(() -> rows(screen, R.id.rvChatHistory, R.id.tvGroupName_chat).contains("Zora Kovač"), 5000);
        row(screen, R.id.rvChatHistory, R.id.tvGroupName_chat, "Zora Kovač").performClick();
        Activity withZora = AppDriver.launch(Shadows.shadowOf(screen).getNextStartedActivity());
        // The queued message still reaches the server after the user has moved to another
        // conversation.
        assertTrue(AppDriver.settleWithServices(() -> conversationWith(MARKO).toString().contains("Gdje si?"), 5000));
        // An extra second lets any late update for the other conversation reach the open screen
        // before it is checked.
        AppDriver.settle(() -> false, 1000);
        // ZORA's screen must show only her own message, with none of the messages sent to MARKO.
        assertEquals(Arrays.asList("Jesi li tu?"), rows(withZora, R.id.rvChatConversation_conv, R.id.tvMessage_conv));
        // The third message joins the local conversation under the same group id.
        assertEquals(3, new DBHelper(context).getChatConversationWithGID(id).size());
    }

    private void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.etMessageChat_conv)).setText(text);
        chat.findViewById(R.id.ivSendMessageChat_conv).performClick();
        // The message shows in the list before the sender service has run.
        assertTrue(AppDriver.settle(() -> rows(chat, R.id.rvChatConversation_conv, R.id.tvMessage_conv).contains(text), 5000));
        // The input box is cleared after each send.
        assertEquals("", ((EditText) chat.findViewById(R.id.etMessageChat_conv)).getText().toString());
    }

    @Test
    public void messagesArriveThroughTheTcpPushAndFirebaseThenShowUnreadInTheChatListUntilOpened() throws IOException {
        Activity screen = openCallsAndChat(true);
        ((TabLayout) screen.findViewById(R.id.slidingTabs)).getTabAt(0).select();
        sendAs(ZORA, SessionTest.MSISDN, "Jesi li tu?");
        // Runs the push service that the app asked for when the main screen opened; startedService
        // consumes the intents of other classes on the way.
        services.add(Robolectric.buildService(PushService.class, startedService(PushService.class)).create().startCommand(0, 1));
        assertTrue(AppDriver.settle(() -> PushServer.connected("mtelchat." + SessionTest.MSISDN), 5000));

        sendAs(MARKO, SessionTest.MSISDN, "Bok Ana");
        // The most recent conversation comes first, and each badge shows one unread message.
        assertTrue(AppDriver.settle(() -> rows(screen, R.id.rvChatHistory, R.id.tvGroupName_chat, R.id.tvMessage_chat,
                R.id.tvVoipBadge_chat).equals(Arrays.asList("Marko Petrović|Bok Ana|1", "Zora Kovač|Jesi li tu?|1")), 5000));
        // The summary counts all unread messages across all conversations.
        assertEquals("Imate ukupno 2 poruka u 2 razgovora", Shadows.shadowOf(chatNotification()).getContentText().toString());
        assertTrue(AppDriver.settle(() -> conversationWith(MARKO).has("delivered") && conversationWith(ZORA).has("delivered"), 5000));

        // The server drops the connection; the service ends while its client waits to reconnect, and it stays away.
        PushServer.drop("mtelchat." + SessionTest.MSISDN);
        AppDriver.settle(() -> false, 500);
        // Destroys the service while its client waits to reconnect; the next assertion requires
        // that no connection returns within 4 s.
        services.remove(0).destroy();
        assertFalse(AppDriver.settle(() -> PushServer.connected("mtelchat." + SessionTest.MSISDN), 4000));
        sendAs(MARKO, SessionTest.MSISDN, "Javi se");
        // With the TCP push gone, the Firebase push alone makes the app fetch the new message.
        firebasePush("mtelchat." + SessionTest.MSISDN, "{\"msg\":\"message\"}", System.currentTimeMillis() / 1000);
        assertTrue(AppDriver.settle(() -> rows(screen, R.id.rvChatHistory, R.id.tvGroupName_chat, R.id.tvMessage_chat,
                R.id.tvVoipBadge_chat).equals(Arrays.asList("Marko Petrović|Javi se|2", "Zora Kovač|Jesi li tu?|1")), 5000));
        assertEquals("Imate ukupno 3 poruka u 2 razgovora", Shadows.shadowOf(chatNotification()).getContentText().toString());
        // Index 1 is MARKO's newest message; its sent_on value is what delivery must reach.
        JsonElement newest = conversationWith(MARKO).getAsJsonArray("messages").get(1).getAsJsonObject().get("sent_on");
        // The delivered JSON must end with ":" followed by that sent_on value, which shows
        // delivery was reported up to the newest message.
        assertTrue(AppDriver.settle(() -> conversationWith(MARKO).getAsJsonObject("delivered").toString().contains(":" + newest + "}"), 5000));

        Intent fromNotification = Shadows.shadowOf(chatNotification().contentIntent).getSavedIntent();
        // The notification opens the calls-and-chat screen, which asks for permissions again.
        assertEquals(MContactsActivity.class.getName(), fromNotification.getComponent().getClassName());
        Activity chats = answerPermissions(AppDriver.launch(fromNotification), true);
        // Only the badge field is read, so each row is just its unread count, with the newest
        // conversation first.
        assertTrue(AppDriver.settle(() -> rows(chats, R.id.rvChatHistory, R.id.tvVoipBadge_chat).equals(Arrays.asList("2", "1")), 5000));
        row(chats, R.id.rvChatHistory, R.id.tvGroupName_chat, "Marko Petrović").performClick();
        assertEquals(conversationWith(MARKO).get("id").getAsLong(),
                Shadows.shadowOf(chats).getNextStartedActivity().getLongExtra("KEY_CHAT_ID", -1));
        // Opening MARKO's conversation leaves ZORA's single message in the summary.
        assertEquals("Imate ukupno 1 poruka u 1 razgovora", Shadows.shadowOf(chatNotification()).getContentText().toString());
        AppDriver.settle(() -> false, 300);
        // The badge is hidden with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, row(chats, R.id.rvChatHistory, R.id.tvGroupName_chat, "Marko Petrović")
                .findViewById(R.id.tvVoipBadge_chat).getVisibility());
    }

    @Test
    public void afterTheScreenIsRecreatedTheChatListStillFollowsNewMessages() throws IOException {
        main.findViewById(R.id.llCallsChat_main).performClick();
        // A controller is kept so that the same screen can be recreated below.
        ActivityController<MContactsActivity> controller =
                Robolectric.buildActivity(MContactsActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup();
        answerPermissions(controller.get(), true);
        ((TabLayout) controller.get().findViewById(R.id.slidingTabs)).getTabAt(0).select();
        AppDriver.settle(() -> false, 300);
        // Recreation builds a new activity instance, as a configuration change would.
        Activity screen = controller.recreate().get();
        AppDriver.settle(() -> false, 300);

        sendAs(MARKO, SessionTest.MSISDN, "Bok");
        firebasePush("mtelchat." + SessionTest.MSISDN, "{\"msg\":\"message\"}", System.currentTimeMillis() / 1000);
        // The new instance's chat list still picks up a message pushed after the recreation.
        assertTrue(AppDriver.settle(() -> rows(screen, R.id.rvChatHistory, R.id.tvMessage_chat).equals(Arrays.asList("Bok")), 5000));
    }

    @Test
    public void callHistoryListsTheCallLogNewestFirstWithItsMarksAndATapCallsBack() {
        // Three calls on three days in a row, stored oldest first and all dated well before the
        // test runs.
        String[][] calls = {{MARKO, "CALL_TYPE_OUT", "2024-03-01 10:00:00"}, {ZORA, "CALL_TYPE_IN", "2024-03-02 11:00:00"},
                {MARKO, "CALL_TYPE_MISSED", "2024-03-03 12:00:00"}};
        for (String[] call : calls) {
            VoipBean voip = new VoipBean();
            voip.setNumber(call[0]);
            voip.setFullName(call[0].equals(MARKO) ? "Marko Petrović" : "Zora Kovač");
            voip.setCallType(call[1]);
            voip.setDate(call[2]);
            new DBHelper(context).insertVoipLog(voip);
        }
        Activity screen = openCallsAndChat(true);
        ((TabLayout) screen.findViewById(R.id.slidingTabs)).getTabAt(1).select();
        // Listed newest first, the reverse of insertion, with the date shown in day.month.year
        // form.
        assertTrue(AppDriver.settle(() -> rows(screen, R.id.rvVoipHistory, R.id.tvName_voip, R.id.tvDate_voip).equals(Arrays.asList(
                "Marko Petrović|03.03.2024", "Zora Kovač|02.03.2024", "Marko Petrović|01.03.2024")), 5000));
        RecyclerView list = screen.findViewById(R.id.rvVoipHistory);
        // The expected marks in newest-first order: missed, incoming, outgoing.
        int[] marks = {R.drawable.call_missed_arrow, R.drawable.call_in_arrow, R.drawable.call_out_arrow};
        for (int i = 0; i < 3; i++) {
            ImageView mark = list.getChildAt(i).findViewById(R.id.ivCallType_voip);
            assertEquals(marks[i], Shadows.shadowOf(mark.getDrawable()).getCreatedFromResId());
        }

        // The second row is ZORA's incoming call; tapping it calls her back as an outgoing call.
        list.getChildAt(1).performClick();
        Intent call = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("CALL_OUTGOING", call.getStringExtra("KEY_VOICE_TYPE"));
        assertEquals(ZORA, ((ContactBean) call.getSerializableExtra("KEY_CONTACT_BEAN")).getNumber());
    }

    @Test
    public void aCallLogClearedWhileTheScreenIsAwayIsShownEmptyWhenThePhoneBookChangeReloadsIt() {
        VoipBean voip = new VoipBean();
        voip.setNumber(MARKO);
        voip.setFullName("Marko Petrović");
        voip.setCallType("CALL_TYPE_OUT");
        voip.setDate("2024-03-01 10:00:00");
        new DBHelper(context).insertVoipLog(voip);
        main.findViewById(R.id.llCallsChat_main).performClick();
        ActivityController<MContactsActivity> controller =
                Robolectric.buildActivity(MContactsActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup();
        Activity screen = answerPermissions(controller.get(), true);
        ((TabLayout) screen.findViewById(R.id.slidingTabs)).getTabAt(1).select();
        assertTrue(AppDriver.settle(() -> rows(screen, R.id.rvVoipHistory, R.id.tvName_voip).equals(Arrays.asList("Marko Petrović")), 5000));

        // While paused, the screen must still register the log change and the contacts
        // notification.
        controller.pause();
        new DBHelper(context).deleteVoipLog(String.valueOf(voip.getID()));
        // A phone-book change notification makes the screen reload, and that reload also re-reads
        // the call log.
        context.getContentResolver().notifyChange(Phone.CONTENT_URI, null);
        AppDriver.settle(() -> false, 300);
        controller.resume();
        // After resume the list is empty rather than still showing the deleted call.
        assertTrue(AppDriver.settle(() -> rows(screen, R.id.rvVoipHistory, R.id.tvName_voip).isEmpty(), 2000));
    }

    @Test
    public void aCallPushOlderThan140SecondsIsAMissedCallFromThatContactInTheCallHistory() {
        long now = System.currentTimeMillis() / 1000;
        // The push timestamp is in seconds, 200 s in the past, beyond the 140 s in the test name,
        // so the call is logged as missed rather than rung.
        firebasePush("mtelvoice." + SessionTest.MSISDN, "{\"msg\":\"call\",\"origin\":\"" + MARKO + "\"}", now - 200);
        // The push from a number not in the phone book is expected to leave no row.
        firebasePush("mtelvoice." + SessionTest.MSISDN, "{\"msg\":\"call\",\"origin\":\"436991112222\"}", now - 200);

        Activity screen = openCallsAndChat(true);
        ((TabLayout) screen.findViewById(R.id.slidingTabs)).getTabAt(1).select();
        // Exactly one row is expected, with the time of day as HH:mm because the entry is dated
        // today.
        assertTrue(AppDriver.settle(() -> rows(screen, R.id.rvVoipHistory, R.id.tvName_voip, R.id.tvNumber_voip, R.id.tvDate_voip)
                .toString().matches("\\[Marko Petrović\\|" + MARKO + "\\|\\d\\d:\\d\\d]"), 5000));
        ImageView mark = ((RecyclerView) screen.findViewById(R.id.rvVoipHistory)).getChildAt(0).findViewById(R.id.ivCallType_voip);
        // The row carries the missed-call mark.
        assertEquals(R.drawable.call_missed_arrow, Shadows.shadowOf(mark.getDrawable()).getCreatedFromResId());
    }
}
