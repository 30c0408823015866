package ch.lordaro.mtel.selfcare;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import ch.lordaro.mtel.selfcare.activities.InCallActivity;
import ch.lordaro.mtel.selfcare.activities.MContactsActivity;
import ch.lordaro.mtel.selfcare.activities.SplashActivity;
import ch.lordaro.mtel.selfcare.data.ContactBean;
import ch.lordaro.mtel.selfcare.security.Token;
import ch.lordaro.mtel.stub.Backend;
import ch.lordaro.mtel.stub.VoiceServer;
import ch.lordaro.mtel.voice.service.VoiceClient;
import ch.lordaro.mtel.voice.service.VoiceHandler;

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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** VoIP calls between the signed-in app and another phone (a second VoiceClient) through the stand-in voice server. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {

    static final String OTHER = "436509876543";

    private Context context;
    private Backend backend;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<VoiceClient> phones = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        backend = Backend.start().reset();
        // A phone: it has an earpiece.
        Shadows.shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        Token.storeTokenAndMSISDN(context, SessionTest.SEED_TOKEN, SessionTest.MSISDN);
        AppDriver.launch(AppDriver.nextStarted(AppDriver.launch(SplashActivity.class), 1000));
        assertTrue(until(() -> VoiceServer.get().isRegistered(SessionTest.MSISDN), 8000));
    }

    @After
    public void tearDown() {
        for (VoiceClient phone : phones) phone.disconnect();
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
    }

    /** Another phone running the app's VoiceClient under this number; its events go to the list. */
    private VoiceClient phone(String number, List<String> events) {
        VoiceClient phone = new VoiceClient(context, "127.0.0.1", number, "", new Recorder(events));
        phones.add(phone);
        phone.connect();
        assertTrue(until(() -> VoiceServer.get().isRegistered(number), 8000));
        return phone;
    }

    /** Settles the main looper while the host starts the services that the app asks for. */
    @SuppressWarnings("unchecked")
    private boolean until(BooleanSupplier condition, long millis) {
        return AppDriver.settle(() -> {
            for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                String name = i.getComponent().getClassName();
                try {
                    if (!services.containsKey(name)) {
                        services.put(name, Robolectric.buildService(
                                (Class<? extends Service>) Class.forName(name), i).create());
                    }
                    services.get(name).withIntent(i).startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            return condition.getAsBoolean();
        }, millis);
    }

    private Activity inCall(Activity from) {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = from == null ? Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                : Shadows.shadowOf(from).getNextStartedActivity()) != null, 8000);
        assertEquals(InCallActivity.class.getName(), next[0].getComponent().getClassName());
        return AppDriver.launch(next[0]);
    }

    private static String status(Activity call) {
        return ((TextView) call.findViewById(R.id.tvCallStatus_ica)).getText().toString();
    }

    @Test
    public void outgoingCallRingsTheOtherPhoneAndGoesThroughWhenItAnswers() {
        List<String> other = Collections.synchronizedList(new ArrayList<>());
        VoiceClient phone = phone(OTHER, other);

        MContactsActivity contacts = (MContactsActivity) AppDriver.launch(MContactsActivity.class);
        ContactBean contact = new ContactBean();
        contact.setNumber(OTHER);
        contacts.onContactVoipClicked(contact);
        Activity call = inCall(contacts);
        assertEquals(context.getString(R.string.call_calling), status(call));

        assertTrue(until(() -> other.contains("incoming " + SessionTest.MSISDN), 8000));
        phone.answer();
        assertTrue(until(() -> status(call).equals(context.getString(R.string.call_incall)), 8000));

        phone.hangup();
        assertTrue(until(call::isFinishing, 8000));
        assertEquals(context.getString(R.string.call_hangup), status(call));
    }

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
