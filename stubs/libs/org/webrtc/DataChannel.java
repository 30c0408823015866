// Stand-in for the old org.webrtc PeerConnection API (no media is captured, sent or played): a data channel; none is ever opened.
package org.webrtc;

public class DataChannel {
    private DataChannel() {
    }
}
