/*
 * Robolectric tests place VoIP calls between the signed-in app and other numbers registered with
 * the local voice server. The other side is either a second VoiceClient that records its handler
 * callbacks as strings, or a raw socket that writes JSON signalling itself. setUp resets the
 * backend, stores the seed session, installs the phone book provider and starts MainActivity
 * through the splash screen, then waits until the app's number registers. Tests catch each
 * InCallActivity from started intents and check its status text, buttons, history rows and the
 * events the peers recorded. They wait with until, which keeps services running while polling.
 * tearDown disconnects every extra phone, closes the socket and stops the voice and push services.
 */
package ch.lordaro.mtel.selfcare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.activities.InCallActivity;
import ch.lordaro.mtel.selfcare.activities.MainActivity;
import ch.lordaro.mtel.selfcare.activities.SplashActivity;
import ch.lordaro.mtel.selfcare.data.ContactBean;
import ch.lordaro.mtel.selfcare.services.MyFirebaseMessagingService;
import ch.lordaro.mtel.selfcare.services.push.PushService;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.stub.Backend;
import ch.lordaro.mtel.stub.PushServer;
import ch.lordaro.mtel.stub.VoiceServer;
import ch.lordaro.mtel.voice.service.VoiceClient;
import ch.lordaro.mtel.voice.service.VoiceHandler;
import ch.lordaro.mtel.voice.service.VoiceService;

import com.google.firebase.messaging.RemoteMessage;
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
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** VoIP calls between the signed-in app and another phone (a second VoiceClient) through the stand-in voice server. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    /**
     * Other numbers that call or are called by the signed-in app's number.
     */
    static final String OTHER = "436509876543";
    static final String THIRD = "436991112222";

    private Context context;
    /**
     * The controller is kept, so a test can pause and resume the main screen.
     */
    private ActivityController<MainActivity> main;
    /**
     * Every phone made by phone is listed here, so tearDown can disconnect it.
     */
    private final List<VoiceClient> phones = new ArrayList<>();
    /**
     * Null unless a test opens a desk phone.
     */
    private Socket desk;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The backend is reset to its seed state, so history and accounts from an earlier test do
        // not carry over.
        Backend.start().reset();
        // A phone: it has an earpiece.
        Shadows.shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // The session is stored before the splash screen runs, so the app starts signed in.
        Token.storeTokenAndMSISDN(context, SessionTest.SEED_TOKEN, SessionTest.MSISDN);
        // The phone book provider is registered under the contacts authority, so contact lookups
        // such as otherName resolve.
        Robolectric.setupContentProvider(ContactsChatTest.PhoneBook.class, ContactsContract.AUTHORITY);
        // The main screen is built from the intent the splash screen started, and setup takes it
        // through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class,
                AppDriver.nextStarted(AppDriver.launch(SplashActivity.class), 1000)).setup();
        // The app's voice client must be registered before any call is placed.
        assertTrue(until(() -> VoiceServer.get().isRegistered(SessionTest.MSISDN), 8000));
    }

    @After
    public void tearDown() {
        // Extra phones are disconnected, so their registrations do not reach the next test.
        for (VoiceClient phone : phones) phone.disconnect();
        if (desk != null) try { desk.close(); } catch (IOException e) { /* closed */ }
        AppDriver.stopService(VoiceService.class);
        AppDriver.stopService(PushService.class);
    }

    /** Another phone running the app's VoiceClient under this number; its events go to the list. */
    private VoiceClient phone(String number, List<String> events) {
        // The client connects to the local voice server under the given number, and every callback
        // is recorded in the list.
        VoiceClient phone = new VoiceClient(context, "127.0.0.1", number, "", new Recorder(events));
        phones.add(phone);
        phone.connect();
        // Calls are placed only after the server reports this number as registered.
        assertTrue(until(() -> VoiceServer.get().isRegistered(number), 8000));
        return phone;
    }

    /** A desk phone that speaks the signalling itself (its own SDP); each message it gets goes to the list. */
    private Socket desk(String number, List<String> received) throws IOException {
        Socket socket = new Socket("127.0.0.1", VoiceServer.PORT);
        // The reader cuts the incoming stream into messages at each '}', which fits the flat
        // objects that send writes.
        Thread reader = new Thread(() -> {
            try (Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
                StringBuilder text = new StringBuilder();
                for (int c; (c = in.read()) >= 0; ) {
                    text.append((char) c);
                    if (c == '}') {
                        received.add(text.toString());
                        text.setLength(0);
                    }
                }
            } catch (IOException e) {
                // closed
            }
        });
        // A daemon thread does not keep the JVM alive if the socket never closes.
        reader.setDaemon(true);
        reader.start();
        // The desk phone registers by sending a register message with its number as origin.
        send(socket, "msg", "register", "origin", number);
        assertTrue(until(() -> VoiceServer.get().isRegistered(number), 8000));
        return socket;
    }

    private static void send(Socket socket, String... keyValues) throws IOException {
        JsonObject msg = new JsonObject();
        // Arguments are read in key and value pairs, and a trailing odd key is ignored. Every
        // value goes out as a JSON string, so "false" is sent as text, not as a boolean.
        for (int i = 0; i + 1 < keyValues.length; i += 2) msg.addProperty(keyValues[i], keyValues[i + 1]);
        socket.getOutputStream().write(msg.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean got(List<String> received, String msg) {
        // A match needs "msg" as the first key of the message, as in {"msg":"answer",...}.
        return received.stream().anyMatch(m -> m.startsWith("{\"msg\":\"" + msg + "\""));
    }

    /** The answers the voice service has reported to the call screen so far. */
    private static long answers() {
        // The count covers every VOICE_ANSWER broadcast sent since the test began, so callers
        // compare two readings.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "ch.lordaro.mtel.voice.intent.action.VOICE_ANSWER".equals(i.getAction())).count();
    }

    private static boolean until(BooleanSupplier condition, long millis) {
        // Polling goes through settleWithServices, so background services keep running while it
        // waits.
        return AppDriver.settleWithServices(condition, millis);
    }

    private Activity inCall(Activity from) {
        Intent[] next = new Intent[1];
        // With no activity given, the next activity started on the application is used, which is
        // where calls raised without a screen end up. The one-element array carries the intent out
        // of the lambda.
        until(() -> (next[0] = from == null ? Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                : Shadows.shadowOf(from).getNextStartedActivity()) != null, 8000);
        assertEquals(InCallActivity.class.getName(), next[0].getComponent().getClassName());
        // The call screen is launched from the intent, so the test can press its buttons.
        return AppDriver.launch(next[0]);
    }

    private static String status(Activity call) {
        return ((TextView) call.findViewById(R.id.tvCallStatus_ica)).getText().toString();
    }

    /** Taps the calls & chat tile on the main screen and grants the permissions it asks for. */
    private Activity openCallsAndChat() {
        main.get().findViewById(R.id.llCallsChat_main).performClick();
        Activity screen = AppDriver.launch(Shadows.shadowOf(main.get()).getNextStartedActivity());
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(screen).getLastRequestedPermission();
        if (request != null) {
            // Each requested permission is granted, and the screen gets the result directly. A new
            // int array holds only zeros, which equal PackageManager.PERMISSION_GRANTED.
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        return screen;
    }

    /** The other phone's name in the phone book, as the app finds it. */
    private String otherName() {
        ContactBean contact = ContactsClient.getInstance().getContactForNumber(context, OTHER);
        // Null when the phone book has no entry for the number.
        return contact == null ? null : contact.getFullName();
    }

    private static boolean shows(Activity call, int button) {
        return call.findViewById(button).getVisibility() == View.VISIBLE;
    }

    @Test
    public void outgoingCallFromAContactRingsTheOtherPhoneGoesThroughWhenItAnswersAndEndsOnHangup() {
        List<String> other = new CopyOnWriteArrayList<>();
        VoiceClient phone = phone(OTHER, other);
        Activity screen = openCallsAndChat();
        // The contact row must be listed before the test can tap its voice icon.
        assertTrue(until(() -> ContactsChatTest.rows(screen, R.id.rvContacts, R.id.tvName_cont).contains(otherName()), 5000));
        RecyclerView contacts = screen.findViewById(R.id.rvContacts);
        contacts.getChildAt(ContactsChatTest.rows(screen, R.id.rvContacts, R.id.tvName_cont).indexOf(otherName()))
                .findViewById(R.id.ivVoice_cont).performClick();

        Activity call = inCall(screen);
        assertEquals(context.getString(R.string.call_calling), status(call));
        // The other phone sees an incoming call from the app's number.
        assertTrue(until(() -> other.contains("incoming " + SessionTest.MSISDN), 5000));
        phone.answer();
        assertTrue(until(() -> status(call).equals(context.getString(R.string.call_incall)), 5000));

        call.findViewById(R.id.btnHangup_ica).performClick();
        // A hangup from the app reaches the other phone with a null error.
        assertTrue(until(() -> other.contains("hangup null") && call.isFinishing(), 5000));
        assertEquals(context.getString(R.string.call_hangup), status(call));
    }

    @Test
    public void incomingCallRingsWithAnswerAndHangupAnswerPutsItThroughAndHangupRejects() {
        List<String> other = new CopyOnWriteArrayList<>();
        VoiceClient phone = phone(OTHER, other);
        phone.call(SessionTest.MSISDN, false, true);
        Activity call = inCall(null);
        assertEquals(context.getString(R.string.call_ringing), status(call));
        // A ringing incoming call shows both the answer and the hangup buttons.
        assertTrue(shows(call, R.id.btnAnswer_ica) && shows(call, R.id.btnHangup_ica));

        call.findViewById(R.id.btnAnswer_ica).performClick();
        assertTrue(until(() -> other.contains("answer"), 5000));
        assertEquals(context.getString(R.string.call_incall), status(call));
        // After answering, the answer button is hidden.
        assertFalse(shows(call, R.id.btnAnswer_ica));
        phone.hangup();
        // A hangup from the caller finishes the call screen.
        assertTrue(until(call::isFinishing, 5000));

        phone.call(SessionTest.MSISDN, false, true);
        Activity rejected = inCall(null);
        // Pressing hangup while the phone rings rejects the call.
        rejected.findViewById(R.id.btnHangup_ica).performClick();
        assertTrue(until(() -> other.contains("hangup null") && rejected.isFinishing(), 5000));
    }

    @Test
    public void incomingCallPushedOverTcpOrFirebaseWhileNotConnectedRingsThenConnectsToAnswerOrReject() {
        List<String> other = new CopyOnWriteArrayList<>();
        VoiceClient phone = phone(OTHER, other);
        // The push connection is identified by this origin, built from the app's number.
        String origin = "mtelvoice." + SessionTest.MSISDN;
        assertTrue(until(() -> PushServer.connected(origin), 8000));
        AppDriver.stopService(VoiceService.class); // the system stops the voice service
        assertTrue(until(() -> !VoiceServer.get().isRegistered(SessionTest.MSISDN), 5000));

        // The app is not registered now, so the call has to reach it as a push over the open TCP
        // connection.
        phone.call(SessionTest.MSISDN, false, true);
        Activity call = inCall(null);
        assertEquals(context.getString(R.string.call_ringing), status(call));
        assertFalse(VoiceServer.get().isRegistered(SessionTest.MSISDN));
        call.findViewById(R.id.btnAnswer_ica).performClick();
        assertTrue(until(() -> other.contains("answer"), 8000));
        // Answering reconnects the voice client, which registers before the answer is sent.
        assertTrue(VoiceServer.get().isRegistered(SessionTest.MSISDN));
        phone.hangup();
        assertTrue(until(call::isFinishing, 5000));

        AppDriver.stopService(VoiceService.class);
        AppDriver.stopService(PushService.class);
        // With both services stopped, neither the push connection nor the registration remains, so
        // the next call is handed to Firebase.
        assertTrue(until(() -> !PushServer.connected(origin) && !VoiceServer.get().isRegistered(SessionTest.MSISDN), 5000));
        List<Map<String, String>> firebase = VoiceServer.get().firebase;
        phone.call(SessionTest.MSISDN, false, true);
        assertTrue(until(() -> !firebase.isEmpty(), 5000));
        // The last Firebase payload the server queued is passed to the app's messaging service, as
        // a delivered push would be.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("push proxy", firebase.get(firebase.size() - 1)));
        Activity rejected = inCall(null);
        assertEquals(context.getString(R.string.call_ringing), status(rejected));
        rejected.findViewById(R.id.btnHangup_ica).performClick();
        // Two null-error hangups are expected: one from the first call and one from this
        // rejection.
        assertTrue(until(() -> Collections.frequency(other, "hangup null") == 2 && rejected.isFinishing(), 8000));
    }

    @Test
    public void aCallFromADeskPhoneWhoseOfferHasNoBundleGroupAndANonAsciiSessionNameIsAnswered() throws IOException {
        List<String> received = new CopyOnWriteArrayList<>();
        desk = desk(THIRD, received);
        // The desk phone calls the app with plain JSON signalling, and its flags are sent as
        // strings.
        send(desk, "msg", "call", "origin", THIRD, "destination", SessionTest.MSISDN, "video", "false", "voiceCall", "true");
        Activity call = inCall(null);
        call.findViewById(R.id.btnAnswer_ica).performClick();
        assertTrue(until(() -> got(received, "answer"), 5000));

        // The offer has no bundle group line and a session name with a non-ASCII letter. The app
        // must still return an sdp_answer.
        send(desk, "msg", "sdp_offer", "origin", THIRD, "destination", SessionTest.MSISDN, "sdp",
                "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=Anruf von J\u00fcrg\r\nt=0 0\r\nm=audio 9 RTP/AVP 111 0\r\n"
                        + "c=IN IP4 127.0.0.1\r\na=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10\r\na=rtpmap:0 PCMU/8000\r\n");
        assertTrue(until(() -> got(received, "sdp_answer"), 5000));
        call.findViewById(R.id.btnHangup_ica).performClick();
        assertTrue(until(() -> got(received, "hangup") && call.isFinishing(), 5000));
    }

    @Test
    public void aSecondCallDuringACallIsAnsweredBusy() {
        List<String> other = new CopyOnWriteArrayList<>();
        VoiceClient phone = phone(OTHER, other);
        // The test waits for the push connection, so the busy reply cannot depend on it coming up
        // later.
        assertTrue(until(() -> PushServer.connected("mtelvoice." + SessionTest.MSISDN), 8000));
        phone.call(SessionTest.MSISDN, false, true);
        Activity call = inCall(null);
        call.findViewById(R.id.btnAnswer_ica).performClick();
        assertTrue(until(() -> other.contains("answer"), 5000));

        List<String> third = new CopyOnWriteArrayList<>();
        phone(THIRD, third).call(SessionTest.MSISDN, false, true);
        // The third caller is hung up with a null error while the first call stays up.
        assertTrue(until(() -> third.contains("hangup null"), 8000));
        assertEquals(context.getString(R.string.call_incall), status(call));
        assertFalse(call.isFinishing() || other.contains("hangup null"));
    }

    @Test
    public void eachCallLeavesItsRowInTheCallHistoryMissedWhenTheCallerHungUpWhileRinging() {
        List<String> other = new CopyOnWriteArrayList<>();
        VoiceClient phone = phone(OTHER, other);
        phone.call(SessionTest.MSISDN, false, true);
        Activity missed = inCall(null);
        phone.hangup();
        // The caller hangs up while the app still rings, which leaves a missed call.
        assertTrue(until(missed::isFinishing, 5000));

        phone.call(SessionTest.MSISDN, false, true);
        Activity answered = inCall(null);
        answered.findViewById(R.id.btnAnswer_ica).performClick();
        assertTrue(until(() -> other.contains("answer"), 5000));
        phone.hangup();
        assertTrue(until(answered::isFinishing, 5000));

        Activity history = openCallsAndChat();
        ((TabLayout) history.findViewById(R.id.slidingTabs)).getTabAt(1).select();
        assertTrue(until(() -> ContactsChatTest.rows(history, R.id.rvVoipHistory, R.id.tvName_voip).size() == 2, 5000));
        ((RecyclerView) history.findViewById(R.id.rvVoipHistory)).getChildAt(0).performClick();
        Activity out = inCall(history);
        // The other phone reports an incoming call only when the app calls it, so a count of one
        // shows the callback reached it.
        assertTrue(until(() -> Collections.frequency(other, "incoming " + SessionTest.MSISDN) == 1, 5000));
        phone.hangup();
        assertTrue(until(out::isFinishing, 5000));

        Activity log = openCallsAndChat();
        ((TabLayout) log.findViewById(R.id.slidingTabs)).getTabAt(1).select();
        assertTrue(until(() -> ContactsChatTest.rows(log, R.id.rvVoipHistory, R.id.tvName_voip).size() == 3, 5000));
        RecyclerView list = log.findViewById(R.id.rvVoipHistory);
        // Newest first: the callback was outgoing, the answered call incoming, and the first call
        // missed.
        int[] marks = {R.drawable.call_out_arrow, R.drawable.call_in_arrow, R.drawable.call_missed_arrow};
        for (int i = 0; i < 3; i++) {
            // Each row reads as the contact's name, a bar, then the time as HH:MM.
            assertTrue(ContactsChatTest.rows(log, R.id.rvVoipHistory, R.id.tvName_voip, R.id.tvDate_voip).get(i)
                    .matches(Pattern.quote(otherName()) + "\\|\\d\\d:\\d\\d"));
            ImageView mark = list.getChildAt(i).findViewById(R.id.ivCallType_voip);
            assertEquals(marks[i], Shadows.shadowOf(mark.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void inTheBackgroundTheClientUnregistersAndDisconnectsAndConnectsAgainOnReturnWithoutAnsweringAgain() {
        List<String> other = new CopyOnWriteArrayList<>();
        VoiceClient phone = phone(OTHER, other);
        assertTrue(until(() -> PushServer.connected("mtelvoice." + SessionTest.MSISDN), 8000));
        AppDriver.stopService(VoiceService.class);
        assertTrue(until(() -> !VoiceServer.get().isRegistered(SessionTest.MSISDN), 5000));
        phone.call(SessionTest.MSISDN, false, true);
        Activity call = inCall(null);
        assertFalse(VoiceServer.get().isRegistered(SessionTest.MSISDN));
        // The earlier wait established that the client is not registered when this answer is
        // pressed.
        call.findViewById(R.id.btnAnswer_ica).performClick(); // queued until the client is registered
        assertTrue(until(() -> other.contains("answer"), 8000));
        phone.hangup();
        assertTrue(until(call::isFinishing, 5000));

        main.pause();
        // Pausing the main screen leads the client to unregister. The long limit gives that time
        // to happen.
        assertTrue(until(() -> !VoiceServer.get().isRegistered(SessionTest.MSISDN), 70000));
        // The broadcast count is read before resuming, so the test can tell whether reconnecting
        // announces another answer.
        long answers = answers();
        main.resume();
        assertTrue(until(() -> VoiceServer.get().isRegistered(SessionTest.MSISDN), 8000));
        // A never-true condition makes the wait run the full second, so a late broadcast would
        // still be counted.
        until(() -> false, 1000);
        assertEquals(answers, answers());
    }

    /**
     * Each VoiceHandler callback becomes one line of text. Tests match "incoming <number>",
     * "answer" and "hangup <error>", where a null error prints as "null".
     */
    private static final class Recorder implements VoiceHandler {
        private final List<String> events;

        Recorder(List<String> events) {
            this.events = events;
        }

        @Override public void onRegistration(boolean registered) { events.add("registration " + registered); }
        @Override public void onRegistered() { events.add("registered"); }
        @Override public void onUnregistered() { events.add("unregistered"); }
        @Override public void onDisconnected() { events.add("disconnected"); }
        @Override public void onIncoming(String remoteNumber, boolean video) { events.add("incoming " + remoteNumber); }
        @Override public void onAnswer() { events.add("answer"); }
        @Override public void onHangup(String error) { events.add("hangup " + error); }
        @Override public void onLocalStream() { events.add("localStream"); }
        @Override public void onRemoteStream() { events.add("remoteStream"); }
    }
}
