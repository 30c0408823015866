/*
 * Runs one side of a voice or video call: it keeps a TCP link to a signaling server, swaps small
 * JSON messages over it, and drives a WebRTC PeerConnection from those messages. connect() starts
 * the TcpClient on its own thread. didConnect() then starts a ping heartbeat and registers after 2
 * s. Each message the server sends comes in through didReceiveData() and handleResponse(), which
 * change the client and call states, apply remote SDP and ICE, and tear calls down. The class is
 * also the PeerConnection and SDP observer, so WebRTC results come back into the same flags
 * (_inCall, _voiceCall, _sdpReceived, callState) that the TCP, timer and stats threads also read
 * and write. Answering or rejecting while not registered is queued until the register reply
 * arrives. For each call an RtpStats thread samples round-trip time and jitter once a second and
 * reports a summary when it stops.
 */
package ch.lordaro.mtel.voice.service;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import ch.lordaro.mtel.selfcare.helpers.FabricUtil;
import ch.lordaro.mtel.voice.rtc.RTCVideoRenderer;
import ch.lordaro.mtel.voice.service.util.AlertManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoCapturerAndroid;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * As TcpConnectionHandler it gets the connect, data and disconnect events from TcpClient. As
 * PeerConnection.Observer and SdpObserver it gets ICE, stream and session-description results from
 * WebRTC. All three kinds of callback land on this one instance.
 */
public class VoiceClient implements TcpConnectionHandler, PeerConnection.Observer, SdpObserver {

    /**
     * TAG is taken from the runtime class name. TAG_DEBUG is the fixed tag that debug() uses for
     * its flag dumps and that RtpStats uses.
     */
    private String TAG = getClass().getName();
    private String TAG_DEBUG = "VOICE_CLIENT_DEBUG";

    /**
     * The order matters. The factory is only created when initializeAndroidGlobals returns true.
     * context is assigned before setCallState runs, because reportVoiceChangeCallState reads it.
     * The Handler is created last and binds to the Looper of the thread that runs this
     * constructor.
     */
    public VoiceClient(Context context, String serverIP, String phoneNumber, String registrationToken, VoiceHandler handler) {
        this._instance = this;
        this.voiceServer = serverIP;
        this.phoneNumber = phoneNumber;
        this.token = registrationToken;
        this.voiceHandler = handler;
        // voicePorts is already filled here, because field initializers run before the constructor
        // body. The client passes itself as the handler, so every TCP event comes back to this
        // object.
        this.tcpClient = new TcpClient(serverIP, voicePorts, TcpClient.DEFAULT_CONNECTION_TIMEOUT_MS, 0, this._instance);
        if (PeerConnectionFactory.initializeAndroidGlobals(context.getApplicationContext(), true, true, false)) {
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            options.disableEncryption = false;
            this.factory = new PeerConnectionFactory(options);
        }
        // Only the application context is kept. This instance holds on to it for as long as it
        // lives and hands it to AlertManager and FabricUtil.
        this.context = context.getApplicationContext();
        // Both lists start with the same STUN entry. TURN entries fetched later are appended only
        // to iceServersWithTurn, and that is the list startPeerConnection hands to the factory.
        this.iceServers.add(defaultSTUNServer());
        this.iceServersWithTurn.add(defaultSTUNServer());
        // callState is still null here, so this assignment counts as a change and always sends an
        // initial state report.
        this.setCallState(VoiceCallState.Disconnected);
        this.alertManager = new AlertManager();
        this.ringtone = Uri.parse("android.resource://" + context.getPackageName() + "/raw/ringtone");
        this.ringback = Uri.parse("android.resource://" + context.getPackageName() + "/raw/ringback");
        // new Handler() with no Looper argument uses the current thread's Looper. The 45-second
        // alert timeout is posted to it, so the constructing thread must have a Looper.
        this.handler = new Handler();
    }
    private VoiceClient _instance;
    private AlertManager alertManager;
    private Handler handler;
    private Uri ringtone, ringback;
    /**
     * These numeric tags name the message kinds. Senders store the kind they last wrote in the
     * field tag, and parseTag maps a server reply's "for" value back to the same numbers for the
     * switch statements in handleResponse.
     */
    private final int TAG_MSG_REGISTER = 1;
    private final int TAG_MSG_UNREGISTER = 2;
    private final int TAG_MSG_CALL = 3;
    private final int TAG_MSG_ANSWER = 4;
    private final int TAG_MSG_SDP_OFFER = 5;
    private final int TAG_MSG_SDP_ANSWER = 6;
    private final int TAG_MSG_ICE = 7;
    private final int TAG_MSG_HANGUP = 8;
    private final int TAG_MSG_PING = 9;
    private final int TAG_MSG_DTMF = 10;
    private final int TAG_MSG_TOKEN = 11;
    private final int TAG_MSG_HOLD = 12;
    private final int TAG_MSG_BUSY = 13;
    /**
     * This is the life of the signaling connection. connect() sets Connecting and didConnect()
     * sets Connected. A register reply gives Registered, or Connected on error. unregister() goes
     * through Unregistering to Unregistered, and didDisconnect() sets Disconnected. answer() and
     * hangup() check for Registered.
     */
    private enum VoiceClientState {
        Disconnected,
        Connecting,
        Connected,
        Unregistering,
        Unregistered,
        Registering,
        Registered
    }
    private Context context;
    private VoiceHandler voiceHandler;
    /**
     * A new monitor is created each time the app goes to the background, and the old one is
     * interrupted first.
     */
    private BackgroundMonitor backgroundMonitor;
    private TcpClient tcpClient;
    private VoiceClientState clientState;
    /**
     * This holds the kind of the last message sent. handleResponse declares a local variable with
     * the same name, parsed from the reply, so this field is not what the reply switches on.
     */
    private int tag;
    /**
     * A new heartbeat starts on every didConnect. Only didDisconnect interrupts it.
     */
    private Heartbeat heartbeat;
    private String token;
    private String phoneNumber;
    /**
     * True while a call is ringing or active. While it is true, state() ignores background and
     * foreground changes and BackgroundMonitor will not disconnect.
     */
    private boolean _inCall;
    /**
     * Selects one of two SDP modes. When true (every incoming call, and outgoing calls made with
     * voice=true), the SDP is sent as soon as it is created and each ICE candidate follows
     * separately. When false, the SDP is sent once, with the candidates gathered so far, after 11
     * candidates or when gathering completes.
     */
    private boolean _voiceCall;
    /**
     * Set by an sdp_progress (early media) message. While it is set, ICE CONNECTED maps to
     * Progress instead of Incall, and the later sdp_answer clears it and moves the call to Incall.
     */
    private boolean _inProgress;
    /**
     * Set once a remote answer-type SDP has been applied, whether from sdp_progress or sdp_answer.
     * This stops a later sdp_answer from being applied a second time.
     */
    private boolean _sdpReceived;
    /**
     * Makes sure the 11-candidate path in onIceCandidate sends the local SDP only once per peer
     * connection. startPeerConnection resets it.
     */
    private boolean _sdpSent;
    private enum VoiceCallDirection {
        Incoming,
        Outgoing
    }
    private enum VoiceCallState {
        Disconnected,
        Disconnecting,
        Calling,
        Connecting,
        Incall,
        Progress,
        Ringing
    }
    /**
     * callDirection decides whether onSetSuccess creates an answer, and whether hangup() may queue
     * a rejection.
     */
    private VoiceCallDirection callDirection;
    private VoiceCallState callState;
    private String remotePhoneNumber;

    private PeerConnectionFactory factory ;
    private PeerConnection peerConnection ;

    /**
     * iceServersWithTurn grows as TURN responses arrive asynchronously. A peer connection created
     * before the response returns uses only the STUN entry.
     */
    private List<PeerConnection.IceServer> iceServers = new ArrayList<>(), iceServersWithTurn = new ArrayList<>();
    /**
     * Mirrors whether the last ICE connection state was CONNECTED. Any other state clears it.
     */
    private boolean iceConnected;
    /**
     * Counts local candidates for the current peer connection. In the mode where _voiceCall is
     * false, the 11th candidate triggers an early SDP send.
     */
    private int iceCandidatesCount;
    private boolean videoCall;
    private MediaStream localStream, remoteStream;
    /**
     * Makes sure voiceHandler.onHangup fires at most once per call, across hangup(), phoneHangup()
     * and a remote hangup. Only the first compareAndSet(false, true) succeeds. It is reset when an
     * outgoing or incoming call starts.
     */
    private AtomicBoolean hangingUp = new AtomicBoolean();
    private VideoSource videoSource;
    private VideoTrack localVideo, remoteVideo;
    private VideoRenderer.Callbacks localRenderer, remoteRenderer;
    /**
     * Rewrites SDP text before it is applied or sent. It sets the video bitrate for video calls
     * and Opus low-bandwidth settings for voice-only calls.
     */
    private VoiceSDPMangler voiceSDPMangler = new VoiceSDPMangler();

    private RtpStats rtpStats;

    /**
     * Running totals that RtpStats fills in from googRtt samples. emodel is a 1–5 score taken from
     * half the average RTT, and 0 means no sample yet.
     */
    private int rttpSum, rttpCount, emodel;
    private float avgRtt;
    /**
     * timeStart is set when a call is answered and cleared when each RtpStats run starts. duration
     * is whole seconds: (timeEnd - timeStart)/1000 is integer division, so 65400 ms gives 65.
     */
    private long timeStart = 0, timeEnd = 0;
    private float duration = 0;

    /**
     * Running totals of googJitterReceived samples for the current call. The average is recomputed
     * after each sample.
     */
    private int jitterSum, jitterCount;
    private float avgJitter;

    private boolean _onHold;
    /**
     * Time in milliseconds when the app went to the background. 0 means foreground, which
     * connection() requires before it reconnects.
     */
    private long backgroundStartTime;

    /**
     * Set by the constructor and setVoiceServerIP. The TcpClient only ever sees the address passed
     * to the constructor.
     */
    private String voiceServer = "";
    private final int[] voicePorts = { 60601 };
    /**
     * With BackgroundMonitor checking every 20 s, the first check finds 20 s elapsed and the
     * second about 40 s. So the disconnect usually happens at the second tick, or at the third
     * (about 60 s) if the second comes in just short of 40000 ms.
     */
    private final int maxBackgroundConnectionMs = 40*1000;

    private final String voiceDefaultSTUNServerUrl = "stun:stun.freeswitch.org";

    /**
     * Sent as a POST on every connect(). The JSON reply must contain "username", "password" and a
     * "uris" array.
     */
    private final String voiceTURNRequestUrl = "https://computeengineondemand.appspot.com/turn?username=TURN_USERNAME&key=TURN_KEY";


    // Queued actions
    private int _queuedAction;

    /**
     * synchronized so that two concurrent callers cannot both pass the isStartingOrStarted check.
     * setStarting(true) is called before the thread is spawned so that later calls see it at once.
     * TcpClient.run() blocks, so it gets its own thread. The TURN request runs alongside it.
     */
    public synchronized void connect() {
        Log.d(TAG_DEBUG, "TCP CLIENT starting or started: " + tcpClient.isStartingOrStarted());
        if (!tcpClient.isStartingOrStarted()) {
            tcpClient.setStarting(true);
            clientState = VoiceClientState.Connecting;
            requestTURNServersWithURL(voiceTURNRequestUrl);
            new Thread() {

                public void run() {
                    tcpClient.run();
                }
            }.start();
        }
    }

    /**
     * unregister() is written before the TCP link is closed, so the server can still receive it.
     * Duration is set before stopRtpStats(), because stopping the stats thread reports the
     * duration.
     */
    public void disconnect() {
        _inCall = false;
        _localSDP = null;
        _localSDPtype = null;
        _onHold = false;
        // Sets clientState to Unregistering. If the socket is already gone, the write only fails
        // and logs.
        unregister();
        if (tcpClient != null) {
            tcpClient.disconnect();
        }
        closeLocalVideo();
        handleDisconnected();
        timeEnd = System.currentTimeMillis();
        if (timeStart >0){
            duration = (timeEnd-timeStart)/1000;
        }
        stopRtpStats();
    }


    /**
     * Only drops the references to the tracks. Disposing tracks is done in stopPeerConnection and
     * onRemoveStream.
     */
    private void handleDisconnected() {
        localVideo = null;
        remoteVideo = null;
    }

    /**
     * Adds a snapshot of the call flags and states to every debug line, which makes state-machine
     * traces readable in one log line.
     */
    private void debug(String msg) {
        String flags = "flags=[_inCall="+_inCall+", _voiceCall="+_voiceCall+",_inProgress="+_inProgress+",_sdpReceived="+_sdpReceived+",voiceClientState="+clientState+",voiceCallState="+this.callState + ",voiceCallDirection="+this.callDirection+",phoneNumber="+this.phoneNumber+",remotePhoneNumber="+this.remotePhoneNumber;
        Log.d(TAG_DEBUG, msg + " " + flags);
    }

    /**
     * Reports only real transitions, so setting the same state twice sends one event. hangup()
     * sets Disconnecting and then Disconnected, which sends two events.
     */
    private void setCallState(VoiceCallState state) {
        VoiceCallState old = this.callState;
        this.callState = state;
        if (old != state) {
            reportVoiceChangeCallState();
        }
    }

    /**
     * The server's "result"/"ok" reply for "register" moves the client to Registered and replays
     * any queued answer or hangup. An "error" reply drops it back to Connected. A null token is
     * sent as an empty string.
     */
    void register() {
        tag = TAG_MSG_REGISTER;
        clientState = VoiceClientState.Registering;
        JSONObject msg = new JSONObject();
        try {
            msg.put("msg", "register");
            msg.put("origin", this.phoneNumber);
            msg.put("token", this.token != null ? this.token : "");
            msg.put("type", "android");
            boolean res = tcpClient.write(String.valueOf(msg));
            // The message carries the push token, so only its type is logged
            if (res){
                debug("Written: "+msg.optString("msg"));
            }
            else{
                debug("NOT written !!: "+msg.optString("msg"));
            }
        } catch (JSONException e) {
            Log.e("DTag", "VoiceClient: Error registering", e);
        }
    }

    /**
     * A successful reply sets Unregistered and calls onUnregistered. An error reply returns to
     * Connected and drops the video track references.
     */
    void unregister() {
        tag = TAG_MSG_UNREGISTER;
        clientState = VoiceClientState.Unregistering;
        JSONObject msg = new JSONObject();
        try {
            msg.put("msg", "unregister");
            msg.put("origin", this.phoneNumber);
            boolean res = tcpClient.write(String.valueOf(msg));
            if (res){
                debug("Written: "+msg);
            }
            else{
                debug("NOT written !!: "+msg);
            }
        } catch (JSONException e) {
            Log.e("VoiceClient", "VoiceClient: Error unregistering", e);
        }
    }

    /**
     * Reports synchronously from the local state only, with no server round trip. Registering or
     * Connected both report false.
     */
    void checkRegistration() {
        boolean registered = clientState == VoiceClientState.Registered;
        if (voiceHandler != null) {
            voiceHandler.onRegistration(registered);
        }
    }

    /**
     * Stores the token first so that later register() calls send the new one too. The server's
     * reply for "token" maps to -1 in parseTag and only gets logged.
     */
    void token(String token) {
        this.token = token;
        tag = TAG_MSG_TOKEN;
        JSONObject msg = new JSONObject();
        try {
            msg.put("msg", "token");
            msg.put("origin", this.phoneNumber);
            msg.put("token", token != null ? token : "");
            msg.put("type", "android");
            boolean res = tcpClient.write(String.valueOf(msg));
            // The message carries the push token, so only its type is logged
            if (res){
                debug("Written: "+msg.optString("msg"));
            }
            else{
                debug("NOT written !!: "+msg.optString("msg"));
            }
        } catch (JSONException e) {
            Log.e("VoiceClient", "VoiceClient: Error updating token", e);
        }
    }



    /**
     * Wall-clock milliseconds, the same clock as the stored backgroundStartTime.
     */
    private long now() {
        return new Date().getTime();
    }

    /**
     * Does nothing while _inCall is true, so a call keeps its connection in the background. Going
     * to the background records the start time and restarts the monitor. Coming to the foreground
     * stops it, clears the time and calls connect(), which does nothing if TCP is already starting
     * or started.
     */
    void state(boolean background) {
        debug("STATE CALLED, isBackground: " + background);
        debug("STATE CALLED, IN-CALL: " + _inCall);
        if (!_inCall) {
            if (background) {
                backgroundStartTime = new Date().getTime();
                if (backgroundMonitor != null) {
                    backgroundMonitor.interrupt();
                }
                backgroundMonitor = new BackgroundMonitor();
                backgroundMonitor.start();
                debug("Background state monitor started");
            }
            else {
                if (backgroundMonitor != null) {
                    backgroundMonitor.interrupt();
                }
                backgroundStartTime = 0;
                connect();
                debug("Background state monitor stopped");
            }
        }
    }

    /**
     * Reconnects when the network returns, but only in the foreground. In the background,
     * backgroundStartTime is nonzero and the call does nothing.
     */
    void connection(boolean online) {
        if (online && backgroundStartTime == 0) {
            connect();
        }
    }

    /**
     * Handles a server message that arrived as a push notification. If the payload does not parse,
     * msg stays an empty object, msg.get throws, and m stays "". A hangup while Ringing cancels
     * locally. In Disconnected, every message goes to handleResponse. In any other state, a push
     * carrying "origin" is answered with busy.
     */
    void push(String message) {
        JSONObject msg = new JSONObject();
        try {
            msg = new JSONObject(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String m = "";
        try {
            m = (String)msg.get("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Example: a "hangup" push for a ringing incoming call while not registered reaches
        // hangup(), which queues TAG_MSG_HANGUP and reconnects instead of sending at once.
        if (callState == VoiceCallState.Ringing && "hangup".equalsIgnoreCase(m)) {
            // Hangup the ringing call
            hangup();
        } else if (callState == VoiceCallState.Disconnected) {
            if ("call".equalsIgnoreCase(m)) {
                // Handle incoming call
                handleResponse(msg);
            } else {
                // How can this be (we are disconnected but we have a push with other message than 'hangup')
                handleResponse(msg);
            }
        } else if (msg.has("origin")) {
            // send busy message
            try {
                // Here the local number is the busy sender and the push's origin is the
                // destination. For example, a second "call" push during an active call is rejected
                // this way.
                String myPhone = this.phoneNumber;
                String phone = msg.getString("origin");
                this.busy(myPhone, phone);
            } catch (JSONException e) {
                Log.e("DTag", "VoiceClient: Error sending busy", e);
            }
        }
    }

    /**
     * Each start also arms the 45-second timeout that stops the alert if nothing else does.
     */
    void startRingback() {
        debug("DEBUG STARTING RINGBACK!");
        this.alertManager.start(this.context, this.ringback, true, false);
        startMonitorAlert();
    }

    /**
     * The timeout is removed before the alert stops, so the runnable cannot fire after it is
     * stopped.
     */
    void stopRing() {
        debug("DEBUG STOPPING RING!");
        stopMonitorAlert();
        this.alertManager.stop();
    }

    void startRingtone() {
        debug("DEBUG STARTING RINGTONE!");
        this.alertManager.start(this.context, this.ringtone, true, true);
        startMonitorAlert();
    }

    void onHold(boolean onHold) {
    }

    /**
     * Only tells the server. The flag goes as the string "true" or "false", and local media and
     * _onHold are not touched.
     */
    void hold(boolean hold) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("msg", "hold");
            msg.put("origin", this.phoneNumber);
            msg.put("destination", this.remotePhoneNumber);
            msg.put("hold", hold ? "true" : "false");
            tcpClient.write(String.valueOf(msg));
        } catch (JSONException e) {
            Log.e("VoiceClient", "VoiceClient: Error sending ping", e);
        }
    }

    /**
     * Called by Heartbeat every 20 s. handleResponse keeps the "pong" replies out of the logs.
     */
    private void sendPing() {
        JSONObject msg = new JSONObject();
        try {
            msg.put("msg", "ping");
            msg.put("origin", this.phoneNumber);
            tcpClient.write(String.valueOf(msg));
        } catch (JSONException e) {
            Log.e("VoiceClient", "VoiceClient: Error sending ping", e);
        }
    }



	// Call related ---------------------------------------------------------------------------------------------------
	
    public void call(String remote, boolean video, boolean voice) {
        // The peer connection and local media are built before the "call" message, so an offer can
        // be made as soon as the server replies. When voice is false, the offer is created on the
        // server's "ok" for the call. When voice is true, it is created only when the remote
        // "answer" message arrives.
        debug("Calling "+remote);
        tag = TAG_MSG_CALL;
        _voiceCall = voice;
        _inCall = true;
        this._inProgress = false;
        this._sdpReceived = false;
        // Re-arms the single onHangup notification for this new call.
        hangingUp.set(false);
        videoCall = video;
        startPeerConnection(_voiceCall, !_voiceCall);
        this.remotePhoneNumber = remote;
        this.callDirection = VoiceCallDirection.Outgoing;
        this.setCallState(VoiceCallState.Calling);
        // Starts a new stats thread. Any previous one is stopped first and reports its results.
        startRtpStats();
        JSONObject msg = new JSONObject();
        try {
            msg.put("msg", "call");
            msg.put("origin", this.phoneNumber);
            msg.put("destination", remote);
            msg.put("video", video ? "true" : "false");
            msg.put("voiceCall", voice ? "true" : "false");
            boolean res = tcpClient.write(String.valueOf(msg));
            if (res){
                debug("Written: "+msg);
            }
            else{
                debug("NOT written !!: "+msg);
            }
        } catch (JSONException e) {
            Log.e("VoiceClient", "VoiceClient: Error calling", e);
        }
    }
    
    /**
     * An incoming call is often answered after the app wakes from a push while the TCP link is
     * down. Then the answer is queued and connect() is called, and the register reply calls
     * answer() again once Registered.
     */
    public void answer() {
        if (clientState != VoiceClientState.Registered) {
            _queuedAction = TAG_MSG_ANSWER;
            debug("Answering..., TAG_MSG_ANSWER queued and connecting...");
            connect();
            return;
        }
        debug("Answering...");
        tag = TAG_MSG_ANSWER;
        _inCall = true;
        // Clears the last-sent SDP from an earlier call before the new exchange starts.
        this._localSDP = null;
        this._localSDPtype = null;
        debug("ALERT_DEBUG, answer called");
        stopMonitorAlert();
        this.alertManager.stop();
        // stopPeerConnection does nothing when no connection exists, which is normal for an
        // incoming call. The new connection then waits for the remote sdp_offer, and onSetSuccess
        // creates the answer.
        stopPeerConnection();
        startPeerConnection(_voiceCall, false);
        setCallState(VoiceCallState.Connecting);
        JSONObject msg = new JSONObject();
        try {
            msg.put("msg", "answer");
            msg.put("origin", this.phoneNumber);
            msg.put("destination", this.remotePhoneNumber);
            boolean res = tcpClient.write(String.valueOf(msg));
            if (res){
                debug("Written: "+msg);
            }
            else
                debug("NOT written !!: "+msg);
        } catch (JSONException e) {
            Log.e("VoiceClient", "VoiceClient: Error answering call", e);
        }
    }


    /**
     * Only a ringing incoming call is queued when not registered, so it can be rejected after
     * reconnecting. Every other case tears down at once, even without registration.
     */
    public void hangup() {
        debug("Hanging-up..., clientState: "+clientState);
        if (callState == VoiceCallState.Ringing && callDirection == VoiceCallDirection.Incoming && clientState != VoiceClientState.Registered) {
            _queuedAction = TAG_MSG_HANGUP;
            debug("Hanging-up..., TAG_MSG_HANGUP queued and connecting...");
            connect();
            return;
        }
        Log.d("VoiceClient", "VoiceClient -> hangup... H2");
        tag = TAG_MSG_HANGUP;
        // Local teardown happens before the message is written, so the UI and media stop even if
        // the write fails.
        _inCall = false;
        this._localSDP = null;
        this._localSDPtype = null;
        localVideo = null;
        remoteVideo = null;
        stopPeerConnection();
        this.setCallState(VoiceCallState.Disconnecting);
        this.setCallState(VoiceCallState.Disconnected);
        debug("ALERT_DEBUG, hangup called");
        stopMonitorAlert();
        this.alertManager.stop();
        closeLocalVideo();
        // duration must be set before stopRtpStats(), because stopping is what reports it.
        timeEnd = System.currentTimeMillis();
        if (timeStart >0){
            duration = (timeEnd-timeStart)/1000;
        }
        stopRtpStats();
        if (voiceHandler != null) {
            debug("DOUBLE_HANGUP, onHangup click!");
            // The first hangup path to get here notifies the handler. Later paths for the same
            // call skip it.
            if (hangingUp.compareAndSet(false, true)) {
                debug("DOUBLE_HANGUP, Really calling onHangup!");
                voiceHandler.onHangup(null);
            }
        }
        JSONObject msg = new JSONObject();
        try {
            msg.put("msg", "hangup");
            msg.put("origin", this.phoneNumber);
            msg.put("destination", this.remotePhoneNumber);
            tcpClient.write(String.valueOf(msg));
        } catch (JSONException e) {
            Log.e("VoiceClient", "VoiceClient: Error hanging-up call", e);
        }
    }

    /**
     * push() passes the local number as origin and the incoming caller as destination.
     */
    public void busy(String origin, String destination) {
        JSONObject msg = new JSONObject();
        try {
            msg.put("msg", "busy");
            msg.put("origin", origin);
            msg.put("destination", destination);
            tcpClient.write(String.valueOf(msg));
        } catch (JSONException e) {
            Log.e("VoiceClient", "VoiceClient: Error hanging-up with busy call", e);
        }

    }
    
    /**
     * Keys are dropped unless the call is Incall, but the debug line above logs every attempt.
     */
    public void dtmf(String origin, String destination, String key) {
        debug("Sending dtmf " + key + " to " + destination);
        if(callState != VoiceCallState.Incall)
            return;

        tag = TAG_MSG_DTMF;
        JSONObject msg = new JSONObject();
        try {
            msg.put("msg", "dtmf");
            msg.put("origin", origin);
            msg.put("destination", destination);
            msg.put("key", key);
            boolean res = tcpClient.write(String.valueOf(msg));
            if (res) {
               debug("Written: "+msg);
            }
            else {
               debug("NOT written !!: "+msg);
            }
        } catch (JSONException e) {
            Log.e("VoiceClient", "VoiceClient: Error sending dtmf", e);
        }
    }

    /**
     * Local teardown for failures reported by the server or by WebRTC. The error text goes to
     * onHangup, and no hangup message is sent to the server. Resetting _inCall and the SDP fields
     * is left to the caller.
     */
    private void phoneHangup(String error) {
        setCallState(VoiceCallState.Disconnected);
        stopPeerConnection();
        closeLocalVideo();
        debug("ALERT_DEBUG, phoneHangup called");
        stopMonitorAlert();
        this.alertManager.stop();
        if (voiceHandler != null) {
            debug("DOUBLE_HANGUP, phoneHangup!");
            if (hangingUp.compareAndSet(false, true)) {
                debug("DOUBLE_HANGUP, Really calling onHangup!");
                voiceHandler.onHangup(error);
            }
        }
    }

    /**
     * Maps a reply's "for" value to a message tag. Any value not listed, such as "token", "ice" or
     * "ping", gives -1 and lands in the default branch.
     */
    private int parseTag(String m) {
        return "register".equals(m) ? TAG_MSG_REGISTER :
                "unregister".equals(m) ? TAG_MSG_UNREGISTER :
                        "call".equals(m) ? TAG_MSG_CALL :
                                "answer".equals(m) ? TAG_MSG_ANSWER :
                                        "hangup".equals(m) ? TAG_MSG_HANGUP :
                                                "dtmf".equals(m) ? TAG_MSG_DTMF :
                                                        "busy".equals(m) ? TAG_MSG_BUSY :
                                                                -1;
    }

    /**
     * Chooses the branch by the "msg" field. A missing key or a bad number throws, and the
     * Throwable catch logs and drops the message, keeping whatever the branch had already done.
     * Example: {"msg":"result","result":"ok","for":"register"} sets Registered, calls onRegistered
     * and replays a queued action.
     */
    private void handleResponse(JSONObject data) {
        boolean isPong = false;
        try {
            // Heartbeat replies are matched first so that both debug lines can skip them.
            isPong = "pong".equals(data.getString("msg"));
            if (!isPong) {
                debug("Got data from server: " + data);
            }
            // A "result" whose result is not "ok" matches none of the later branches, so it is
            // ignored.
            if ("result".equals(data.getString("msg")) && "ok".equals(data.getString("result"))) {
                int tag = parseTag(data.getString("for"));
                 switch (tag) {
                    case TAG_MSG_REGISTER: {
                        debug("Response TAG_MSG_REGISTER");
                        clientState = VoiceClientState.Registered;
                        if (voiceHandler != null) {
                            voiceHandler.onRegistered();
                        }
                        // The replayed answer() or hangup() now sees Registered and runs for real.
                        // The action is cleared afterwards, so each queued action runs only once.
                        if (this._queuedAction > 0) {
                            debug("Handling _queuedAction: " + _queuedAction);
                            switch(_queuedAction) {
                                case TAG_MSG_ANSWER:
                                    answer();
                                    break;
                                case TAG_MSG_HANGUP:
                                    hangup();
                                    break;
                            }
                            this._queuedAction = 0;
                            debug("Resetted _queuedAction to " + _queuedAction);
                        }
                        break;
                    }
                    case TAG_MSG_UNREGISTER: {
                        debug("Response TAG_MSG_UNREGISTER");
                        clientState = VoiceClientState.Unregistered;
                        if (voiceHandler != null) {
                            voiceHandler.onUnregistered();
                        }
                        break;
                    }
                    case TAG_MSG_CALL: {
                        debug("Response TAG_MSG_CALL");
                        // The call acknowledgement can come after the remote side has already
                        // moved things on, so it does not push the state back to Ringing from
                        // Connecting or Incall.
                        if (callState != VoiceCallState.Incall && callState != VoiceCallState.Connecting) {
                            setCallState(VoiceCallState.Ringing);
                        }
                        // When _voiceCall is false, the offer is made right after the
                        // acknowledgement. When it is true, the "answer" branch below makes it.
                        if(!_voiceCall) {
                            createSDPOffer();
                        }
                        break;
                    }
                    case TAG_MSG_ANSWER: {
                        debug("Response TAG_MSG_ANSWER");
                        setCallState(VoiceCallState.Connecting);
                        // For the answering side, the call duration counts from the server's
                        // acknowledgement of the answer.
                        timeStart = System.currentTimeMillis();
                        if (voiceHandler != null) {
                            voiceHandler.onAnswer();
                        }
                        break;
                    }

                    case TAG_MSG_HANGUP: {
                        debug("Response TAG_MSG_HANGUP");
                        setCallState(VoiceCallState.Disconnected);
                        _inCall = false;
                        closeLocalVideo();
                        timeEnd = System.currentTimeMillis();
                        if (timeStart>0){
                            duration = (timeEnd-timeStart)/1000;
                        }
                        stopRtpStats();
                        break;
                    }
                    case TAG_MSG_DTMF: {
                        debug("Response TAG_MSG_DTMF");
                        break;
                    }
                    case TAG_MSG_BUSY: {
                        debug("Response TAG_MSG_BUSY");
                        break;
                    }
                    default: {
                        debug("Response TAG (nothing done on response): " + (tag == TAG_MSG_ICE ? "TAG_MSG_ICE" : (tag == TAG_MSG_TOKEN ? "TAG_MSG_TOKEN" : tag)));
                        break;
                    }
                }
            } else if ("error".equals(data.getString("msg"))) {
                // Uses the same tag mapping as success replies. A failed call or answer also
                // closes the peer connection.
                int tag = parseTag(data.getString("for"));
                switch (tag) {
                    // Going back to Connected lets a later reconnect or register try again. The
                    // heartbeat keeps running.
                    case TAG_MSG_REGISTER: {
                        clientState = VoiceClientState.Connected;
                        break;
                    }
                    case TAG_MSG_UNREGISTER: {
                        clientState = VoiceClientState.Connected;
                        handleDisconnected();
                        break;
                    }
                    case TAG_MSG_CALL: {
                        setCallState(VoiceCallState.Disconnected);
                        stopPeerConnection();
                        break;
                    }
                    case TAG_MSG_ANSWER: {
                        setCallState(VoiceCallState.Disconnected);
                        stopPeerConnection();
                        break;
                    }
                    case TAG_MSG_HANGUP: {
                        setCallState(VoiceCallState.Disconnected);
                        break;
                    }
                }
                // A non-empty "error" text ends the call through phoneHangup whatever the failed
                // request was, a register error included. The onHangup guard keeps the
                // notification to one.
                if (data.has("error")) {
                    // Got error
                    String error = data.getString("error");
                    if (!TextUtils.isEmpty(error)) {
                        debug("DOUBLE_HANGUP, phoneHangup calling, response error!");
                        phoneHangup(error);
                        _inCall = false;
                        _localSDP = null;
                        _localSDPtype = null;
                        timeEnd = System.currentTimeMillis();
                        if (timeStart > 0) {
                            duration = (timeEnd - timeStart) / 1000;
                        }
                        stopRtpStats();
                    }
                }
            } else if ("call".equals(data.getString("msg"))) {
                // Incoming calls always use the mode where _voiceCall is true. No peer connection
                // exists yet; answer() creates it.
                _voiceCall = true;
                _inCall = true;
                _sdpReceived = false;
                hangingUp.set(false);
                remotePhoneNumber = data.getString("origin");
                callDirection = VoiceCallDirection.Incoming;
                setCallState(VoiceCallState.Ringing);
                // Boolean.parseBoolean gives true only for "true", ignoring case. A missing
                // "video" key throws here after the state is already Ringing, so onIncoming would
                // not be called.
                videoCall = Boolean.parseBoolean(data.getString("video"));
                if (voiceHandler != null) {
                    voiceHandler.onIncoming(remotePhoneNumber, videoCall);
                }
                startRtpStats();
            } else if ("answer".equals(data.getString("msg"))) {
                // The remote side answered an outgoing call. When _voiceCall is true, the offer is
                // created only now. Otherwise the offer already went out after the call
                // acknowledgement, so the state goes straight to Incall.
                this.setCallState(VoiceCallState.Connecting);
                if (_voiceCall) {
                    createSDPOffer();
                }
                else{
                    setCallState(VoiceCallState.Incall);
                }
                debug("ALERT_DEBUG, answer msg called");
                stopMonitorAlert();
                this.alertManager.stop();
                // For the calling side, the call duration counts from the remote answer.
                // sdp_answer may set it again later.
                timeStart = System.currentTimeMillis();
                if (voiceHandler != null) {
                    voiceHandler.onAnswer();
                }
            } else if ("busy".equals(data.getString("msg")) || "hangup".equals(data.getString("msg"))) {
                // Busy and hangup are handled the same way: the call ends and onHangup gets a null
                // error.
                debug("GOT HANGUP MESSAGE: " + data.getString("msg"));
                // Only a ringing incoming call is cancelled late, on a new thread after a 1000 ms
                // sleep. Every other state tears down at once on the calling thread.
                if (this.callState == VoiceCallState.Ringing && this.callDirection == VoiceCallDirection.Incoming) {
                    debug("DELAYING HANGUP MESSAGE FOR 700 ms!!");
                    // Sleep a little bit before passing the cancel from the remote party
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // If the sleep is interrupted, the exception is only logged and
                                // the teardown still runs.
                                sleep(1000);
                            } catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                            debug("RUNNING DELAYED HANGUP MESSAGE!");
                            setCallState(VoiceCallState.Disconnected);
                            tag = TAG_MSG_HANGUP;
                            _inCall = false;
                            stopPeerConnection();
                            closeLocalVideo();
                            timeEnd = System.currentTimeMillis();
                            if (timeStart >0) {
                                duration = (timeEnd - timeStart) / 1000;
                            }
                            stopRtpStats();
                            debug("ALERT_DEBUG, hangup msg called");
                            stopMonitorAlert();
                            alertManager.stop();
                            if (voiceHandler != null) {
                                debug("DOUBLE_HANGUP, msg hangup!, hangingUp: " + String.valueOf(hangingUp));
                                if (hangingUp.compareAndSet(false, true)) {
                                    debug("DOUBLE_HANGUP, Really calling onHangup!");
                                    voiceHandler.onHangup(null);
                                }
                            }

                        }
                    }.start();
                }
                else {
                    // No hangup is written back to the server. The remote side already ended the
                    // call.
                    setCallState(VoiceCallState.Disconnected);
                    tag = TAG_MSG_HANGUP;
                    _inCall = false;
                    stopPeerConnection();
                    closeLocalVideo();
                    debug("ALERT_DEBUG, hangup msg called");
                    stopMonitorAlert();
                    alertManager.stop();
                    timeEnd = System.currentTimeMillis();
                    if (timeStart > 0) {
                        duration = (timeEnd - timeStart) / 1000;
                    }
                    stopRtpStats();
                    if (voiceHandler != null) {
                        debug("DOUBLE_HANGUP, msg hangup!");
                        if (hangingUp.compareAndSet(false, true)) {
                            debug("DOUBLE_HANGUP, Really calling onHangup!");
                            voiceHandler.onHangup(null);
                        }
                    }
                }
            } else if ("sdp_offer".equals(data.getString("msg"))) {
                // The remote offer for an answered incoming call. For video, the bitrate is set to
                // 300 first. onSetSuccess then creates the local answer.
                String sdp = data.getString("sdp");
                if (videoCall) {
                    sdp = voiceSDPMangler.setVideoBitrate(sdp, "300");
                }
                SessionDescription description = new SessionDescription(
                        SessionDescription.Type.OFFER, sdp);

                peerConnection.setRemoteDescription(this, description);
            } else if ("sdp_progress".equals(data.getString("msg"))) {
                // Early media: the progress SDP is applied as an ANSWER, so ringback audio from
                // the far end can play. The local ringback stops, and the two flags make ICE
                // report Progress and keep the later sdp_answer from being applied again.
                debug("ALERT_DEBUG, sdp_progress msg called");
                stopMonitorAlert();
                this.alertManager.stop();
                this._inProgress = true;
                this._sdpReceived = true;
                String sdp = data.getString("sdp");
                SessionDescription description = new SessionDescription(
                        SessionDescription.Type.ANSWER, sdp);
                peerConnection.setRemoteDescription(this, description);
            } else if ("sdp_answer".equals(data.getString("msg"))) {
                // For video, the bitrate is set to 100 here, and the SDP is applied only if no
                // progress SDP came first. After early media, this message only moves the call
                // from Progress to Incall.
                String sdp = data.getString("sdp");
                if (videoCall) {
                    sdp = voiceSDPMangler.setVideoBitrate(sdp, "100");
                }
                SessionDescription description = new SessionDescription(
                        SessionDescription.Type.ANSWER, sdp);
                if (!this._sdpReceived) {
                    this._sdpReceived = true;
                    peerConnection.setRemoteDescription(this, description);
                }
                if (this._inProgress) {
                    this._inProgress = false;
                    setCallState(VoiceCallState.Incall);
                }
                // timeStart is set again here, so for outgoing calls the duration counts from the
                // final answer SDP.
                timeStart = System.currentTimeMillis();

                // Only calls where _voiceCall is false report onAnswer from this message.
                if (!_voiceCall && voiceHandler != null) {
                    voiceHandler.onAnswer();
                }
            } else if ("ice".equals(data.getString("msg"))) {
                // "label" holds the m-line index as text, and Integer.parseInt failures are caught
                // by the outer catch. IceCandidate takes (sdpMid, sdpMLineIndex, sdp), in that
                // order.
                String id = data.getString("id");
                String label = data.getString("label");
                String candidate = data.getString("candidate");

                IceCandidate iceCandidate = new IceCandidate(id, Integer.parseInt(label), candidate);
                boolean res = peerConnection.addIceCandidate(iceCandidate);
                Log.d("VoiceClient", "VoiceClient: Ice candidate added: " + res);
            }
        } catch (Throwable t) {
            Log.e("VoiceClient", "VoiceClient: Error handling response:" + data, t);
        }
        if (!isPong) {
            debug("After response handled");
        }
    }

    /**
     * Each string from TcpClient is expected to be one JSON object. Errors when parsing or
     * handling it are logged and the message is dropped.
     */
    @Override
    public void didReceiveData(String string) {
        try {
            JSONObject response = new JSONObject(string);
            this.handleResponse(response);
        } catch (Throwable t ) {
            Log.e("VoiceClient", "VoiceClient: Error handling response: [" + string + "]", t);
        }
    }

    /**
     * Resets the connection and the call flags and tells the handler. callState and any open peer
     * connection are left as they are.
     */
    @Override
    public void didDisconnect(Exception e) {
        debug("Disconnected from signaling server!");
        Log.d("VoiceClient", "VoiceClient: Voice client disconnected!");
        if (heartbeat != null) {
            heartbeat.interrupt();
        }
        // Marks the client as not registered, so the next answer() or ringing-incoming hangup() is
        // queued and reconnects.
        clientState = VoiceClientState.Disconnected;
        handleDisconnected();
        _inCall = false;
        _localSDP = null;
        _localSDPtype = null;
        if (voiceHandler != null) {
            voiceHandler.onDisconnected();
        }
        timeEnd = System.currentTimeMillis();
        if (timeStart >0){
            duration = (timeEnd-timeStart)/1000;
        }
        stopRtpStats();
    }

    /**
     * Only the heartbeat starts right away. Registration follows 2 s later on a short-lived
     * thread. Until then clientState is Connected, so answer() and hangup() calls still queue.
     */
    @Override
    public void didConnect() {
        debug("Connected to signaling server!");
        clientState = VoiceClientState.Connected;
        heartbeat = new Heartbeat();
        heartbeat.start();

        // Send register after 2 seconds
        new Thread() {

            @Override
            public void run() {
                // An interrupt only shortens the wait. register() still runs.
                try {sleep(2000);} catch (InterruptedException e) { e.printStackTrace();}
                register();
            }

        }.start();
    }

    /**
     * DtlsSrtpKeyAgreement is "false" when _voiceCall is true and "true" otherwise. The same flag
     * chooses the SDP mode.
     */
    private MediaConstraints webrtc_peerConnectionConstraints(boolean voiceCall) {
        debug("webrtc_peerConnectionConstraints called!");
        MediaConstraints constraints = new MediaConstraints();
        constraints.optional.add(
                new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", voiceCall ? "false" : "true"));
        return constraints;
    }

    /**
     * Stops the capture source and forgets it. A second call does nothing because the field is
     * already null.
     */
    private void closeLocalVideo() {
        if (videoSource != null) {
            videoSource.stop();
            videoSource = null;
        }
    }

    /**
     * The front camera is preferred. Any earlier video source is stopped before the new one is
     * created, so this instance holds only one capture source at a time.
     */
    private VideoTrack webrtc_createLocalVideoTrack() {
        VideoCapturer videoCapturer = getVideoCapturer(true);

        MediaConstraints mediaConstraints = new MediaConstraints();

        closeLocalVideo();
        videoSource = factory.createVideoSource(videoCapturer, mediaConstraints);

        VideoTrack localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
        return localVideoTrack;
    }

    /**
     * Tries up to 16 camera names, preferred facing first, then index 0 to 1, then orientation 0
     * to 270, and returns the first capturer that VideoCapturerAndroid.create gives back. With
     * frontFacing true, the first name is "Camera 0, Facing front, Orientation 0".
     */
    private VideoCapturer getVideoCapturer(boolean frontFacing) {

        // The swap reverses the order in which facings are tried when the back camera is
        // preferred.
        String[] cameraFacing = {"front", "back"};
        if (!frontFacing) {
            cameraFacing[0] = "back";
            cameraFacing[1] = "front";
        }
        int[] cameraIndex = {0, 1};
        int[] cameraOrientation = {0, 90, 180, 270};
        for (String facing : cameraFacing) {
            for (int index : cameraIndex) {
                for (int orientation : cameraOrientation) {
                    String name = "Camera " + index + ", Facing " + facing +
                            ", Orientation " + orientation;
                    VideoCapturerAndroid capturer = VideoCapturerAndroid.create(name, new VideoCapturerAndroid.CameraEventsHandler() {
                        @Override
                        public void onCameraError(String s) {

                        }

                        @Override
                        public void onCameraFreezed(String s) {

                        }

                        @Override
                        public void onCameraOpening(int i) {

                        }

                        @Override
                        public void onFirstFrameAvailable() {

                        }

                        @Override
                        public void onCameraClosed() {

                        }
                    });
                    if (capturer != null) {
                        Log.d("VoiceClient", "VoiceClient: Using camera: " + name);
                        return capturer;
                    }
                }
            }
        }
        // Every candidate name gave null, so the caller receives null.
        Log.d("VoiceClient", "VoiceClient: Failed to open capturer");
        return null;
    }

    /**
     * A video track is added only for video calls, and onLocalStream fires only once its local
     * renderer is attached. An audio track is always added.
     */
    private MediaStream webrtc_createLocalMediaStream() {
        debug("webrtc_createLocalMediaStream called!");
        MediaStream localStream = factory.createLocalMediaStream("ARDAMS");

        if (videoCall) {
            VideoTrack localVideoTrack = webrtc_createLocalVideoTrack();
            if (localVideoTrack != null) {
                localStream.addTrack(localVideoTrack);
                this.localVideo = localVideoTrack;
                localVideo.setEnabled(true);
                // Local video frames are drawn into the renderer that the RTCVideoRenderer
                // singleton hands out.
                localRenderer = RTCVideoRenderer.getInstance().getLocalRender();
                Log.d("VoiceClient", "VoiceClient: LOCAL RENDERER: " + localRenderer);
                localVideo.addRenderer(new VideoRenderer(localRenderer));
                Log.d("VoiceClient", "VoiceClient: LOCAL RENDERING: " + localRenderer);
                if (this.voiceHandler != null) {
                    this.voiceHandler.onLocalStream();
                }
            }
        }

        localStream.addTrack(factory.createAudioTrack("ARDAMSa0", factory.createAudioSource(new MediaConstraints())));
        return localStream;
    }

    /**
     * Clears the per-connection candidate count and the sent flag, then builds the connection with
     * the servers known so far and attaches new local media. The old peerConnection is overwritten
     * without being closed, so answer() calls stopPeerConnection first.
     */
    private void startPeerConnection(boolean voiceCall, boolean dtlsDisableEncryption) {
        iceCandidatesCount = 0;
        _sdpSent = false;
        debug("startPeerConnection called!");
        MediaConstraints peerConstraints = webrtc_peerConnectionConstraints(voiceCall);
        peerConnection = factory.createPeerConnection(iceServersWithTurn, peerConstraints, this);
        localStream = webrtc_createLocalMediaStream();
        peerConnection.addStream(localStream);
    }

    /**
     * Silences any ringing, removes the local stream and disposes its first video track, then
     * closes the connection. If close() throws, the error is logged and peerConnection keeps its
     * old value.
     */
    private void stopPeerConnection() {
        debug("stopPeerConnection called!");
        debug("ALERT_DEBUG, stopPeerConnection called");
        stopMonitorAlert();
        this.alertManager.stop();
        if (peerConnection != null) {
            if (localStream != null) {
                peerConnection.removeStream(localStream);
                if (localStream.videoTracks.size() > 0) {
                    VideoTrack videoTrack = localStream.videoTracks.get(0);
                    localStream.removeTrack(videoTrack);
                    videoTrack.dispose();
                }
            }
            try {
                peerConnection.close();
                peerConnection = null;
            } catch (Throwable t) {
                Log.e("DTag", t.toString());
            }
        }
    }

    /**
     * Offers and answers always ask to receive audio, and ask for video only on video calls. Voice
     * activity detection is requested in both cases.
     */
    private MediaConstraints voice_mediaConstraints() {
        debug("voice_mediaConstraints called!");
        String video = "false"; //audio only
        if (videoCall) {
            video = "true";
        }

        MediaConstraints peerConstraints = new MediaConstraints();
        peerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        peerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", video));
        peerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("VoiceActivityDetection", "true"));
        return peerConstraints;
    }

    /**
     * The result comes back asynchronously through onCreateSuccess or onCreateFailure. Without a
     * peer connection this does nothing.
     */
    private void createSDPOffer() {
        debug("createSDPOffer called!");
        if (peerConnection != null) {
            peerConnection.createOffer(this, voice_mediaConstraints());
        }
    }

    private String _localSDP, _localSDPtype;

    /**
     * The message type is "sdp_" followed by the lowercased WebRTC type, so "offer" gives
     * "sdp_offer" and "answer" gives "sdp_answer". remotePhoneNumber must be set, because
     * startsWith is called on it.
     */
    public void sendSDP(String sdp, String type) {
        debug("sending SDP! Type: " + type);
        String msgType = "sdp_" + type;
        this._localSDP = sdp;
        this._localSDPtype = type;
        String number = this.remotePhoneNumber;
        // When _voiceCall is false, every '+' is stripped from the destination, so "+15550100" is
        // sent as "15550100".
        if (!_voiceCall && number.startsWith("+")) {
            number = number.replaceAll("\\+", "");
        }
        JSONObject msg = new JSONObject();
        try {
            msg.put("msg", msgType);
            msg.put("origin", this.phoneNumber);
            msg.put("destination", number);
            msg.put("sdp",sdp);
            if ("answer".equals(type)) {
                tag = TAG_MSG_SDP_ANSWER;
            } else {
                tag = TAG_MSG_SDP_OFFER;
            }
            tcpClient.write(String.valueOf(msg));
        } catch (JSONException e) {
            Log.e("VoiceClient", "VoiceClient: Error hanging-up call", e);
        }
    }

    /**
     * Candidates are written only when _voiceCall is true. Otherwise the message is built and
     * dropped, and the candidates travel inside the SDP instead.
     */
    public void sendICECandidate(IceCandidate iceCandidate) {
        debug("sendICECandidate called!");
        tag = TAG_MSG_ICE;
        JSONObject msg = new JSONObject();
        try {
            msg.put("msg", "ice");
            msg.put("origin", this.phoneNumber);
            msg.put("destination", this.remotePhoneNumber);
            msg.put("label", iceCandidate.sdpMLineIndex);
            msg.put("id", iceCandidate.sdpMid);
            msg.put("candidate", iceCandidate.sdp);
            if (_voiceCall) {
                boolean res = tcpClient.write(String.valueOf(msg));
                if (res) {
                    debug("Written: " + msg);
                } else {
                    debug("NOT written !!: " + msg);
                }
            }
        } catch (JSONException e) {
            Log.e("VoiceClient", "VoiceClient: Error hanging-up call", e);

        }
    }

    /**
     * Both ICE server lists start with this entry.
     */
    private PeerConnection.IceServer defaultSTUNServer() {
        debug("defaultSTUNServer called!");
        return new PeerConnection.IceServer(this.voiceDefaultSTUNServerUrl);
    }

    private PeerConnection.IceServer defaultTURNServer() {
        debug("defaultTURNServer called!");
        return new PeerConnection.IceServer("turn:numb.viagenie.ca?transport=udp", "turn.user@mail.example", "TURN_PASSWORD");
    }

    /**
     * Fetches TURN credentials on an AsyncTask. A failed request gives a null response, and then
     * no servers are added. onPostExecute runs on the UI thread and adds one IceServer per URI,
     * all with the same username and password. If parsing fails halfway through the array, the
     * entries added before the failure stay.
     */
    private void requestTURNServersWithURL(String url) {
        new AsyncTask<String, Void, String>() {

            @Override
            protected String doInBackground(String... strings) {
                String response = null;
                try {
                    URL url = new URL(strings[0]);
                    HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("user-agent", "Mozilla/5.0");
                    urlConnection.setRequestProperty("origin", "https://apprtc.appspot.com");
                    InputStream in = urlConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                    StringBuilder responseBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        responseBuilder.append(line);
                    }
                    // Lines are concatenated without their line breaks, which does not matter to
                    // the JSON parser.
                    response = String.valueOf(responseBuilder);
                } catch (Throwable t) {
                    Log.d("VoiceClient", "VoiceClient: Error performing http request", t);
                }

                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                if (response != null) {
                    try {
                        String strResponse = new String(response);
                        JSONObject jsonResponse = new JSONObject(strResponse);
                        String username = jsonResponse.getString("username");
                        String password = jsonResponse.getString("password");
                        JSONArray uris = jsonResponse.getJSONArray("uris");
                        for (int i = 0; i < uris.length(); i++) {
                            String uri = uris.getString(i);
                            PeerConnection.IceServer iceServer = new PeerConnection.IceServer(uri, username, password);
                            iceServersWithTurn.add(iceServer);
                        }
                    } catch (JSONException e) {
                        Log.d("VoiceClient", "VoiceClient: Error parsing turn servers json response", e);
                    }
                }
            }
        }.execute(url);
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        debug("onSignalingChange: " + signalingState);
        Log.d("VoiceClient", "VoiceClient: Signaling state changed: " + signalingState);
    }

    /**
     * Only CONNECTED changes the call state, to Progress during early media and to Incall
     * otherwise. Every other ICE state, failed and disconnected included, only clears
     * iceConnected.
     */
    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        debug("onIceConnectionChange: " + iceConnectionState);
        Log.d("VoiceClient", "VoiceClient: Ice connection changed: " + iceConnectionState);
        if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
            iceConnected = true;
            if (_inProgress) {
                setCallState(VoiceCallState.Progress);
            }
            else {
                setCallState(VoiceCallState.Incall);
            }
        } else {
            iceConnected = false;
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        debug("onIceConnectionReceivingChange: " + b);
        Log.d("VoiceClient", "VoiceClient: on Ice connection receiving change: " + b);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        debug("onIceGatheringChange: " + iceGatheringState);
        Log.d("VoiceClient", "VoiceClient: Ice gathering change: " + iceGatheringState);
        // Applies only when _voiceCall is false and the 11-candidate path has not already sent the
        // SDP.
        if (!_sdpSent && !_voiceCall) {
            // After gathering completes, the local description holds all gathered candidates, so
            // this send carries them to the remote side. The null checks cover a connection that
            // was closed or never got a local description.
            if (iceGatheringState == PeerConnection.IceGatheringState.COMPLETE) {
                if (peerConnection != null
                        && peerConnection.getLocalDescription() != null
                        && peerConnection.getLocalDescription().description != null
                        && peerConnection.getLocalDescription().type != null) {
                    String description = peerConnection.getLocalDescription().description;
                    description = voiceSDPMangler.setOpusLowBandwidth(description);
                    sendSDP(description, String.valueOf(peerConnection.getLocalDescription().type).toLowerCase());
                }
            }
        }
    }

    /**
     * When _voiceCall is true, each candidate is forwarded as it appears. Otherwise the SDP goes
     * out early at the 11th candidate (the count becomes 11, which is more than 10) instead of
     * waiting for gathering to complete.
     */
    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        debug("onIceCandidate: " + iceCandidate);
        iceCandidatesCount++;
        if (_voiceCall) {
            sendICECandidate(iceCandidate);
        } else {
            if (iceCandidatesCount > 10 && !_sdpSent) {
                _sdpSent = true;
                String description = peerConnection.getLocalDescription().description;
                description = voiceSDPMangler.setOpusLowBandwidth(description);
                sendSDP(description, String.valueOf(peerConnection.getLocalDescription().type).toLowerCase());
            }
        }
    }

    /**
     * The remote stream is kept so RtpStats can ask for stats on its first audio track. Its first
     * video track, if any, is attached to the remote renderer and reported through onRemoteStream.
     */
    @Override
    public void onAddStream(MediaStream mediaStream) {
        debug("onAddStream called!");
        Log.d("VoiceClient", "VoiceClient: MediaStram video tracks count: " + mediaStream.videoTracks.size());
        Log.d("VoiceClient", "VoiceClient: MediaStram audio tracks count: " + mediaStream.audioTracks.size());
        this.remoteStream = mediaStream;
        if (mediaStream.videoTracks.size() > 0) {
            VideoTrack videoTrack = mediaStream.videoTracks.get(0);
            this.remoteVideo = videoTrack;
            remoteVideo.setEnabled(true);
            remoteRenderer = RTCVideoRenderer.getInstance().getRemoteRender();
            Log.d("VoiceClient", "VoiceClient: REMOTE RENDERER: " + remoteRenderer);
            remoteVideo.addRenderer(new VideoRenderer(remoteRenderer));
            Log.d("VoiceClient", "VoiceClient: REMOTE RENDERING: " + remoteRenderer);
            if (voiceHandler != null) {
                voiceHandler.onRemoteStream();
            }
        }
    }

    /**
     * Disposes the first remote video track. The remoteVideo reference is cleared separately, by
     * handleDisconnected or hangup.
     */
    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        debug("onRemoveStream called!");
        Log.d("VoiceClient", "VoiceClient: Removed stream: " + mediaStream);
        if (mediaStream.videoTracks.size() > 0) {
            mediaStream.videoTracks.get(0).dispose();
        }
        Log.d("VoiceClient", "VoiceClient: VIDEO stream REMOVED!");
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        debug("onDataChannel called!");
        Log.d("VoiceClient", "VoiceClient: On data channel: " + dataChannel);
    }

    @Override
    public void onRenegotiationNeeded() {
        debug("onRenegotiationNeeded called!");
        Log.d("VoiceClient", "VoiceClient: onRenegotiationNeeded");
    }

    /**
     * The same callback serves both offers and answers. Voice-only calls get Opus low-bandwidth
     * settings and video calls a bitrate of 300. The rewritten SDP becomes the local description,
     * which starts ICE gathering. When _voiceCall is true it is sent at once, otherwise the ICE
     * callbacks send it later.
     */
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        debug("onCreateSessionDescriptionSuccess called!");
        String description;
        if (!videoCall) {
            description = voiceSDPMangler.setOpusLowBandwidth(sessionDescription.description);
        } else {
            description = voiceSDPMangler.setVideoBitrate(sessionDescription.description, "300");
        }

        SessionDescription r = new SessionDescription(sessionDescription.type, description);

        peerConnection.setLocalDescription(this, r);
        // The WebRTC type is lowercased, so OFFER is sent as "offer", which sendSDP turns into
        // "sdp_offer".
        if(_voiceCall) {
            sendSDP(description, String.valueOf(sessionDescription.type).toLowerCase());
        }
    }

    /**
     * Ends the call only when there is an error text and a call is active. phoneHangup makes sure
     * the handler hears about it only once.
     */
    @Override
    public void onCreateFailure(String error) {
        debug("onCreateSessionDescriptionFAILURE called!");
        Log.d("VoiceClient", "VoiceClient: onCreateFailure: " + error);
        if (!TextUtils.isEmpty(error)) {
            Log.d("VoiceClient", "VoiceClient: Failed to create session description. Error: " + error);
            if (_inCall) {
                debug("DOUBLE_HANGUP, phoneHangup - onCreateFailure!");
                phoneHangup(error);
            }
        }
    }

    /**
     * Runs after both local and remote descriptions are set. For an incoming call, the first
     * success follows the remote offer, when no local description exists yet, so an answer is
     * created. Setting that answer locally brings a second success, which finds a local
     * description and stops there.
     */
    @Override
    public void onSetSuccess() {
        debug("onSetSessionDescriptionSuccess called!");
        if (callDirection == VoiceCallDirection.Incoming && peerConnection.getLocalDescription() == null) {
            // Create answer
            MediaConstraints peerConstraints = voice_mediaConstraints();
            peerConnection.createAnswer(this, peerConstraints);
        }
    }

    /**
     * Like onCreateFailure, this ends the active call with the error text and does not notify the
     * server.
     */
    @Override
    public void onSetFailure(String error) {
        debug("onSetSessionDescriptionFailure called!");
        Log.d("VoiceClient", "VoiceClient: onSetFailure: " + error);
        if (!TextUtils.isEmpty(error)) {
            Log.d("VoiceClient", "VoiceClient: Failed to set session description. Error: " + error);
            if (_inCall) {
                debug("DOUBLE_HANGUP, phoneHangup - onSetFailure!");
                phoneHangup(error);
            }
        }
    }
    /**
     * The same Runnable object is posted and removed, which is what lets stopMonitorAlert cancel a
     * pending timeout.
     */
    private Runnable monitorAlertRunnable = new Runnable() {
        @Override
        public void run() {
            debug("ALERT_DEBUG, monitor alert timeout called");
            alertManager.stop();
        }
    };
    /**
     * An alert started by startRingback or startRingtone is stopped after 45 s at most.
     */
    private long MAX_ALERT_TIME = 45 * 1000;
    /**
     * Does not clear an earlier post first. Handler.removeCallbacks removes every pending post of
     * this runnable, so one stop still cancels them all.
     */
    private void startMonitorAlert() {
        debug("ALERT_DEBUG, started alert monitor");
        handler.postDelayed(monitorAlertRunnable, MAX_ALERT_TIME);
    }
    private void stopMonitorAlert() {
        debug("ALERT_DEBUG, stopped alert monitor");
        handler.removeCallbacks(monitorAlertRunnable);
    }


    /**
     * Samples stats once a second for one call. A Thread can be started only once, so
     * startRtpStats creates a new instance for each call.
     */
    private final class RtpStats extends Thread {
        private volatile boolean isStarted;

        /**
         * The isStarted guard makes a repeated doStart a no-op instead of an
         * IllegalThreadStateException.
         */
        public void doStart() {
            if (!isStarted) {
                isStarted = true;
                start();
            }
        }

        /**
         * Reports the stats once per run. A second doStop finds isStarted false and does nothing.
         * If the loop has already ended because of an exception, finally has cleared the flag, and
         * nothing is reported.
         */
        public void doStop() {
            if (isStarted) {
                isStarted = false;
                interrupt();
                reportCallStats();
            }
        }

        @Override
        public void run() {
            isStarted = true;
            // Clearing timeStart here keeps a value from the previous call from leaking into this
            // call's duration. The thread starts before the answer sets timeStart again.
            rttpSum = 0; rttpCount = 0; emodel = 0; avgRtt = 0; timeStart = 0; duration= 0; jitterSum = 0; jitterCount = 0; avgJitter =  0;
            Log.d(TAG_DEBUG, "VoiceClient: RTP stats started.");
            try {
                while (isStarted && !isInterrupted()) {
                    try {
                        // Nothing is sampled until the remote stream has arrived. Stats are
                        // requested for its first audio track.
                        if ((peerConnection != null) && (remoteStream != null)) {
                            boolean ok = peerConnection.getStats(new StatsObserver() {
                                                                     @Override
                                                                     public void onComplete(StatsReport[] statsReports) {
                                                                         if (statsReports != null) {
                                                                             for (StatsReport statsReport : statsReports) {
                                                                                 if (statsReport != null && statsReport.values != null) {
                                                                                     for (StatsReport.Value value : statsReport.values) {
                                                                                         if ("googRtt".equals(value.name)) {
                                                                                             try {
                                                                                                 // googRtt is in milliseconds. The average uses
                                                                                                 // integer division, and the score uses half of it as
                                                                                                 // one-way delay: an average of 450 gives 225 and a
                                                                                                 // score of 4, and an average of 1000 gives 500 and a
                                                                                                 // score of 1.
                                                                                                 rttpSum += Integer.parseInt(value.value);
                                                                                                 rttpCount++;
                                                                                                 avgRtt = rttpSum / rttpCount;

                                                                                                 if (avgRtt / 2 >= 500) {
                                                                                                     emodel = 1;
                                                                                                 } else if (avgRtt / 2 >= 400) {
                                                                                                     emodel = 2;
                                                                                                 } else if (avgRtt / 2 >= 300) {
                                                                                                     emodel = 3;
                                                                                                 } else if (avgRtt / 2 >= 200) {
                                                                                                     emodel = 4;
                                                                                                 } else if (avgRtt / 2 < 200) {
                                                                                                     emodel = 5;
                                                                                                 }
                                                                                             } catch (Exception e) {
                                                                                                 Log.e(TAG_DEBUG, "VoiceClient: error reading googRtt", e);
                                                                                             }
                                                                                         }
                                                                                         if ("googJitterReceived".equals(value.name)) {
                                                                                             try {
                                                                                                 // Jitter is also averaged with integer division, so
                                                                                                 // sums of 25 over 2 samples give 12.
                                                                                                 jitterSum = jitterSum + Integer.parseInt(value.value);
                                                                                                 jitterCount++;
                                                                                                 avgJitter = jitterSum / jitterCount;
                                                                                             } catch (Exception e) {
                                                                                                 Log.e(TAG_DEBUG, "VoiceClient: error reading googJitterReceived", e);
                                                                                             }
                                                                                         }
                                                                                     }
                                                                                 }
                                                                             }
                                                                         }
                                                                     }
                                                                 },
                                    remoteStream.audioTracks.size() > 0 ? remoteStream.audioTracks.get(0)
                                            : null);
                            if (!ok) {
                                Log.e(TAG_DEBUG, "VoiceClient: getStats() return false!");
                            }
                        }
                        // The poll interval is one second. An interrupt during the sleep ends the
                        // loop through the break below.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG_DEBUG, "VoiceClient: stats error, exiting", e);
            } finally {
                isStarted = false;
                Log.d(TAG_DEBUG, "VoiceClient: RTP stats done, exited.");
            }
        }

    }

    /**
     * Stopping the previous thread also reports its stats before the new one starts.
     */
    private void startRtpStats() {
        stopRtpStats();
        rtpStats = new RtpStats();
        rtpStats.doStart();
    }

    /**
     * Every teardown path calls this. doStop's guard makes sure the stats are reported only once
     * per call.
     */
    private void stopRtpStats() {
        if (rtpStats != null) {
            rtpStats.doStop();
        }
    }

    /**
     * Reads the fields that the stats thread and the teardown code wrote. The callers set duration
     * before stopping the stats thread, so the value here belongs to the call that just ended.
     */
    private void reportCallStats() {
        Map<String, Number> measurements = new HashMap<>();
        Map<String, String> attributes = new HashMap<>();

        measurements.put("avgRtt", new Float(avgRtt));
        measurements.put("avgJitter", new Float(avgJitter));
        measurements.put("emodel", new Integer(emodel));
        attributes.put("eNote", getEmodelAsString());
        attributes.put("local", this.phoneNumber);
        attributes.put("remote", this.remotePhoneNumber);
        measurements.put("duration", new Float(duration));
        attributes.put("direction", String.valueOf(this.callDirection));

        FabricUtil.addFabricAnswerLog(this.context, "Call Stats", measurements, attributes);
    }

    /**
     * Called from setCallState after the new state is stored, so the event carries the new state
     * and the current numbers and direction.
     */
    private void reportVoiceChangeCallState() {
        Map<String, String> attributes = new HashMap<>();

        attributes.put("local", this.phoneNumber);
        attributes.put("remote", this.remotePhoneNumber);
        attributes.put("direction", String.valueOf(this.callDirection));
        attributes.put("state", String.valueOf(this.callState));

        FabricUtil.addFabricAnswerLog(this.context, "VoIP ChangeCall State", null, attributes);
    }

    /**
     * Turns the 1–5 score into a text label. 0 means no RTT sample was ever taken and gives
     * "Unknown".
     */
    private String getEmodelAsString(){
        String note;
        switch(emodel) {
            case 1:
                note = "1 Bad Very annoying";
                break;
            case 2:
                note = "2 Poor Annoying";
                break;
            case 3:
                note = "3 Fair Slightly annoying";
                break;
            case 4:
                note = "4 Good Perceptible but not annoying";
                break;
            case 5:
                note = "5 Excellent Imperceptible";
                break;
            default:
                note = "Unknown";
        }
        return note;
    }


    /**
     * voiceServer is not read anywhere else in this class, so this does not change where the
     * TcpClient built in the constructor connects.
     */
    public void setVoiceServerIP(String serverIP) {
        this.voiceServer = serverIP;
    }

    /**
     * Sends a ping every 20 s until interrupted. An interrupt that lands during sendPing leaves
     * the interrupt flag set, so the next sleep throws at once and the loop ends.
     */
    private class Heartbeat extends Thread {

        @Override
        public void run() {
            Log.d("VoiceClient", "VoiceClient: Heartbeat started.");
            while (true) {
                try {
                    sleep(20000);
                } catch (InterruptedException e) {
                    Log.d("VoiceClient", "VoiceClient: Heartbeat finished.");
                    return;
                }
                sendPing();
            }
        }

    }

    /**
     * Checks every 20 s. Once the app has been in the background at least
     * maxBackgroundConnectionMs with no call, it unregisters and disconnects, then exits. An
     * interrupt from state() ends it early.
     */
    private class BackgroundMonitor extends Thread {

        @Override
        public void run() {
            debug("BackgroundMonitor started.");
            while (true) {
                try {
                    sleep(20000);
                } catch (InterruptedException e) {
                    break;
                }
                // A call that started while in the background holds the connection open. Checking
                // resumes on the next tick after the call ends.
                if (!_inCall && backgroundStartTime > 0) {
                    if (now() - backgroundStartTime >= maxBackgroundConnectionMs) {
                        debug("Unregistering and disconnecting Voice client connection");
                        try {
                            debug("Background monitor - disconnecting");
                            // backgroundStartTime stays nonzero afterwards, so connection() will
                            // not reconnect until state(false) is called. Errors from the teardown
                            // are swallowed so that the thread can still exit.
                            disconnect();
                        } catch (Throwable ignored) {
                        }
                        break;
                    }
                }
            }
            debug("BackgroundMonitor finished.");
        }

    }

}
