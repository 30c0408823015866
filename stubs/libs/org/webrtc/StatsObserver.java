// Stand-in for the old org.webrtc PeerConnection API (no media is captured, sent or played): receives the answer of PeerConnection.getStats.
package org.webrtc;

public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
