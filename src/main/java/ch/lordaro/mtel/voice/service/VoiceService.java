/*
 * Runs a voice-call client as an Android service and relays between it and the rest of the app.
 * Commands arrive as start intents whose "action" extra onStart maps to a call on the single
 * VoiceClient, which is created on "start" or "push". The service passes itself as the
 * VoiceHandler, and each callback becomes a VOICE_RESPONSE broadcast whose "event" extra names
 * what happened. A connectivity receiver registered in onCreate tells the client when the network
 * comes back. onDestroy and onTaskRemoved disconnect and drop the client and unregister the
 * receiver, sharing a flag so the receiver is unregistered at most once.
 */
package ch.lordaro.mtel.voice.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;

public class VoiceService extends IntentService implements VoiceHandler {

    private final String TAG = "VOICE";

    /**
     * Every callback below uses this one action and tells events apart only by the "event" extra,
     * so listeners filter on this action and then switch on that extra.
     */
    public final static String VOICE_RESPONSE = "ch.lordaro.mtel.voice.intent.action.VOICE_RESPONSE";

    public final static String VOICE_MSG_ANSWER = "ch.lordaro.mtel.voice.intent.action.VOICE_ANSWER";
    public final static String VOICE_MSG_BUSY = "ch.lordaro.mtel.voice.intent.action.VOICE_BUSY";
    public final static String VOICE_MSG_HANGUP = "ch.lordaro.mtel.voice.intent.action.VOICE_HANGUP";
    public final static String VOICE_MSG_INCOMING = "ch.lordaro.mtel.voice.intent.action.VOICE_INCOMING";
    public final static String VOICE_MSG_LOCAL_STREAM = "ch.lordaro.mtel.voice.intent.action.VOICE_LOCAL_STREAM";
    public final static String VOICE_MSG_REMOTE_STREAM = "ch.lordaro.mtel.voice.intent.action.VOICE_REMOTE_STREAM";
    public final static String VOICE_MSG_BALANCE = "ch.lordaro.mtel.voice.intent.action.VOICE_BALANCE";

    /**
     * Null until a "start" or "push" intent carries a phoneNumber, and set back to null on destroy
     * or task removal, so a later "start" builds and connects a fresh client.
     */
    private VoiceClient voiceClient;

    /** The voice server's address: the setting KEY_VOICE_SERVER, by default the operator's server. */
    public static String getVoiceServer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("KEY_VOICE_SERVER", "203.0.113.10");
    }

    /**
     * Set in onCreate and cleared by whichever teardown runs first, so when both onTaskRemoved and
     * onDestroy run only the first unregisters; unregistering a receiver that is no longer
     * registered throws IllegalArgumentException.
     */
    private boolean isRegisterdConnectivityBroadcastReceiver = false;

    public VoiceService() {
        super("VoiceService");
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Dispatches on the "action" extra: "start" through "dtmf" compare case-sensitively, while
        // "state" onward ignore case, so "State" works but "Start" is ignored. Unknown or missing
        // actions fall through and do nothing, and every branch except "start" and "push" does
        // nothing while voiceClient is null.
        Log.d(TAG, "VoiceService: onStart is fired!");
        final String action = intent.getStringExtra("action");
        Log.d(TAG, "VoiceService: Action: " + action);
        if ("start".equals(action)) {
            // A second "start" while a client exists is ignored, even with a different server,
            // number or token.
            if (this.voiceClient == null) {
                final String voiceServer = intent.getStringExtra("voiceServer");
                final String phoneNumber = intent.getStringExtra("phoneNumber");
                final String token = intent.getStringExtra("token");
                // Without a phoneNumber no client is made, and later commands stay no-ops until a
                // start or push supplies one.
                if (phoneNumber != null) {
                    this.voiceClient = new VoiceClient(this.getApplicationContext(), voiceServer, phoneNumber, token, this);
                    this.voiceClient.connect();
                }
            }
        } else if ("call".equals(action)) {
            final String origin = intent.getStringExtra("origin");
            final boolean video = intent.getBooleanExtra("video", false);
            final boolean voiceCall = intent.getBooleanExtra("voiceCall", false);

            Log.d(TAG, "VoiceService: Will do the call, voiceClient: " + this.voiceClient);
            // The call is dropped silently if no "start" or "push" has created a client yet.
            if (this.voiceClient != null) {
                this.voiceClient.call(origin, video, voiceCall);
            }
        } else if ("answer".equals(action)) {
            if (this.voiceClient != null) {
                this.voiceClient.answer();
            }
        } else if ("hangup".equals(action)) {
            Log.d(TAG, "VoiceService: onStart -> action: hangup... H1");
            if (this.voiceClient != null) {
                this.voiceClient.hangup();
            }
        } else if ("dtmf".equals(action)) {
            final String phoneNumber = intent.getStringExtra("phoneNumber");
            final String remotePhoneNumber = intent.getStringExtra("remotePhoneNumber");
            final String key = intent.getStringExtra("key");

            if (this.voiceClient != null) {
                this.voiceClient.dtmf(phoneNumber, remotePhoneNumber, key);
            }
        } else if ("state".equalsIgnoreCase(action)) {
            final boolean isBackground = intent.getBooleanExtra("isBackground", false);

            if (this.voiceClient != null) {
                this.voiceClient.state(isBackground);
            }
        } else if ("push".equalsIgnoreCase(action)) {
            final String msg = intent.getStringExtra("msg");

            Log.d(TAG, "VoiceService: Push, voiceClient: " + this.voiceClient);

            // Unlike "start", this path creates the client without calling connect, and then hands
            // the push message straight to it.
            if (this.voiceClient == null) {
                final String voiceServer = intent.getStringExtra("voiceServer");
                final String phoneNumber = intent.getStringExtra("phoneNumber");
                final String token = intent.getStringExtra("token");
                Log.d(TAG, "VoiceService: Push, phoneNumber? " + phoneNumber);
                if (phoneNumber != null) {
                    this.voiceClient = new VoiceClient(this.getApplicationContext(), voiceServer, phoneNumber, token, this);
                }
            }

            Log.d(TAG, "VoiceService: Push, voiceClient created? " + this.voiceClient);
            // If no client existed and the intent had no phoneNumber, the push message is lost.
            if (this.voiceClient != null) {
                this.voiceClient.push(msg);
            }
        } else if ("ringtone".equalsIgnoreCase(action)) {
            if (this.voiceClient != null) {
                this.voiceClient.startRingtone();
            }
        } else if ("ringback".equalsIgnoreCase(action)) {
            if (this.voiceClient != null) {
                this.voiceClient.startRingback();
            }
        } else if ("onhold".equalsIgnoreCase(action)) {
            final boolean hold = intent.getBooleanExtra("hold", false);
            if (this.voiceClient != null) {
                this.voiceClient.onHold(hold);
            }
        } else if ("registration".equalsIgnoreCase(action)) {
            if (this.voiceClient != null) {
                this.voiceClient.checkRegistration();
            }
        } else if ("ringstop".equalsIgnoreCase(action)) {
            if (this.voiceClient != null) {
                this.voiceClient.stopRing();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered once per service instance here and unregistered in onDestroy or
        // onTaskRemoved, with isRegisterdConnectivityBroadcastReceiver recording which state it is
        // in.
        this.registerReceiver(pConnectivityBroadcastReceiver, intentFilter);
        isRegisterdConnectivityBroadcastReceiver = true;
        Log.d(TAG, "VoiceService: VoiceService onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "VoiceService: VoiceService onBind");
        // Returning null means the service can't be bound; it is driven only through start
        // intents.
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "VoiceService: onHandleIntent is fired!");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "VoiceService: VoiceService onDestroy");
        // Disconnects before the reference is dropped, so the client's network connection is
        // closed before the service goes away.
        if (this.voiceClient != null) {
            this.voiceClient.disconnect();
        }
        this.voiceClient = null;
        if (isRegisterdConnectivityBroadcastReceiver) {
            this.unregisterReceiver(pConnectivityBroadcastReceiver);
            isRegisterdConnectivityBroadcastReceiver = false;
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Same teardown as onDestroy: the user removing the app's task stops the client even if
        // the service itself keeps running.
        Log.d(TAG, "VoiceService: VoiceService onTaskRemoved");
        if (this.voiceClient != null) {
            this.voiceClient.disconnect();
        }
        this.voiceClient = null;
        if (isRegisterdConnectivityBroadcastReceiver) {
            this.unregisterReceiver(pConnectivityBroadcastReceiver);
            isRegisterdConnectivityBroadcastReceiver = false;
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onRegistered() {
        Log.d(TAG, "VoiceService: VoiceService registered!");
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(VoiceService.VOICE_RESPONSE);
        broadcastIntent.putExtra("event", "registered");
        // setPackage limits delivery to receivers inside this app. The same pattern repeats in
        // each callback below, changing only the "event" value and any extras.
        broadcastIntent.setPackage(this.getPackageName());
        this.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onUnregistered() {
        Log.d(TAG, "VoiceService: VoiceService unregistered!");
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(VoiceService.VOICE_RESPONSE);
        broadcastIntent.putExtra("event", "unregistered");
        broadcastIntent.setPackage(this.getPackageName());
        this.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "VoiceService: VoiceService disconnected!");
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(VoiceService.VOICE_RESPONSE);
        broadcastIntent.putExtra("event", "disconnected");
        broadcastIntent.setPackage(this.getPackageName());
        this.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onIncoming(String number, boolean video) {
        Log.d(TAG, "VoiceService: onIncoming!");
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(VoiceService.VOICE_RESPONSE);
        broadcastIntent.putExtra("event", "incoming");
        broadcastIntent.setPackage(this.getPackageName());
        broadcastIntent.putExtra("remoteNumber", number);
        broadcastIntent.putExtra("video", video);
        this.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onAnswer() {
        Log.d(TAG, "VoiceService: onAnswer");
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(VoiceService.VOICE_RESPONSE);
        broadcastIntent.putExtra("event", "answer");
        broadcastIntent.setPackage(this.getPackageName());
        this.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onHangup(final String error) {
        Log.d(TAG, "VoiceService: onHangup");
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(VoiceService.VOICE_RESPONSE);
        broadcastIntent.putExtra("event", "hangup");
        broadcastIntent.setPackage(this.getPackageName());
        broadcastIntent.putExtra("error", error);
        this.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onLocalStream() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(VoiceService.VOICE_RESPONSE);
        broadcastIntent.putExtra("event", "localStream");
        broadcastIntent.setPackage(this.getPackageName());
        this.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onRemoteStream() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(VoiceService.VOICE_RESPONSE);
        broadcastIntent.putExtra("event", "remoteStream");
        broadcastIntent.setPackage(this.getPackageName());
        this.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onRegistration(boolean isRegistered) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(VoiceService.VOICE_RESPONSE);
        broadcastIntent.putExtra("event", "registration");
        broadcastIntent.setPackage(this.getPackageName());
        // Unlike the registered and unregistered events, this one reports the state as a boolean
        // "registered" extra, in answer to the "registration" command.
        broadcastIntent.putExtra("registered", isRegistered);
        this.sendBroadcast(broadcastIntent);
    }

    // Handle connectivity events
    BroadcastReceiver pConnectivityBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Only a regained network is forwarded: when EXTRA_NO_CONNECTIVITY is true the client
            // is not told, and its connection(true) is called on every connectivity broadcast that
            // reports a network, including repeats.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (!noConnectivity) {
                    if (VoiceService.this.voiceClient != null) {
                        VoiceService.this.voiceClient.connection(true);
                    }
                }
            }
        }
    };

}
