// Stand-in for the old org.webrtc PeerConnection API (no media is captured, sent or played): a camera capturer.
package org.webrtc;

public class VideoCapturer {
    VideoCapturer() {
    }
}
