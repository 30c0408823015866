// Stand-in for the old org.webrtc PeerConnection API (no media is captured, sent or played): receives the results of SDP calls.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
