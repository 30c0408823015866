// Stand-in for the old org.webrtc PeerConnection API (no media is captured, sent or played): negotiates SDP and reports itself connected.
package org.webrtc;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Observers are called one at a time on this connection's own thread, after the call that caused
 * them has returned, as on WebRTC's signaling thread. An answer has a BUNDLE group only if the offer
 * has one. Setting the local description reports ICE
 * gathering COMPLETE; once both descriptions are set, the observer gets one local host candidate,
 * a remote stream with one audio track, and IceConnectionState.CONNECTED.
 */
public class PeerConnection {

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri) {
            this(uri, "", "");
        }

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    private static final Random RANDOM = new Random();

    private final Observer observer;
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "PeerConnection signaling");
        thread.setDaemon(true);
        return thread;
    });
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile boolean closed;
    private boolean connected;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /** The local stream is kept by the caller; nothing is sent. */
    public boolean addStream(MediaStream stream) {
        return !closed;
    }

    /**
     * An empty body here, unlike WebRTC, which takes the stream's tracks off the connection.
     */
    public void removeStream(MediaStream stream) {
    }

    /**
     * The constraints are ignored and the offer is always the same audio-only SDP; WebRTC applies
     * them.
     */
    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, makeSdp(true))));
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (remoteDescription == null) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
            } else {
                String sdp = makeSdp(false);
                if (!remoteDescription.description.contains("a=group:BUNDLE")) {
                    sdp = sdp.replace("a=group:BUNDLE audio\r\n", "");
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        // Any description is stored and accepted; WebRTC parses it, may call onSetFailure, and
        // reports onSignalingChange, which this stub never calls.
        localDescription = sdp;
        post(() -> {
            sdpObserver.onSetSuccess();
            // COMPLETE comes before the only candidate here; in WebRTC the gathered candidates
            // precede it.
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
            connectIfReady();
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        post(() -> {
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    /** Accepted once a remote description is set; no connectivity check is made. */
    public boolean addIceCandidate(IceCandidate candidate) {
        return !closed && remoteDescription != null;
    }

    /** Answers with a report of the remote audio: no media flows, so round trip and jitter are 0 ms. */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        if (closed) {
            return false;
        }
        post(() -> statsObserver.onComplete(new StatsReport[] {
                new StatsReport("ssrc_recv", "ssrc", new StatsReport.Value[] {
                        new StatsReport.Value("googRtt", "0"),
                        new StatsReport.Value("googJitterReceived", "0")})}));
        return true;
    }

    /** No observer is called after this. */
    public synchronized void close() {
        closed = true;
        signalingThread.shutdownNow();
    }

    private synchronized void post(final Runnable task) {
        if (!closed) {
            signalingThread.execute(() -> {
                if (!closed) {
                    task.run();
                }
            });
        }
    }

    // Runs on the signaling thread.
    private void connectIfReady() {
        if (connected || localDescription == null || remoteDescription == null) {
            return;
        }
        connected = true;
        observer.onIceCandidate(new IceCandidate("audio", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 " + (10000 + RANDOM.nextInt(50000)) + " typ host generation 0"));
        MediaStream remoteStream = new MediaStream("ARDAMS");
        remoteStream.addTrack(new AudioTrack("ARDAMSa0"));
        observer.onAddStream(remoteStream);
        // Goes straight to CONNECTED with no CHECKING first, unlike WebRTC.
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    // An audio-only SDP with the BUNDLE group and the Opus fmtp line that callers edit.
    private static String makeSdp(boolean offer) {
        return "v=0\r\n"
                + "o=- " + (RANDOM.nextLong() & Long.MAX_VALUE) + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE audio\r\n"
                + "a=msid-semantic: WMS ARDAMS\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111 0 8\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=rtcp:9 IN IP4 0.0.0.0\r\n"
                + "a=ice-ufrag:" + Integer.toHexString(RANDOM.nextInt()) + "\r\n"
                + "a=ice-pwd:" + Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong()) + "\r\n"
                + "a=setup:" + (offer ? "actpass" : "active") + "\r\n"
                + "a=mid:audio\r\n"
                + "a=sendrecv\r\n"
                + "a=rtcp-mux\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n"
                + "a=fmtp:111 minptime=10;useinbandfec=1\r\n"
                + "a=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:8 PCMA/8000\r\n"
                + "a=ssrc:" + (RANDOM.nextInt() & Integer.MAX_VALUE) + " msid:ARDAMS ARDAMSa0\r\n";
    }
}
