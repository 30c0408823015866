// Stand-in for the old org.webrtc PeerConnection API (no media is captured, sent or played): a camera source.
package org.webrtc;

public class VideoSource {

    VideoSource() {
    }

    /**
     * An empty body here; WebRTC stops the capturer.
     */
    public void stop() {
    }
}
