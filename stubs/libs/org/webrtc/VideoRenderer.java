// Stand-in for the old org.webrtc PeerConnection API (no media is captured, sent or played): draws a video track's frames; none arrive here.
package org.webrtc;

public class VideoRenderer {

    public interface Callbacks {
    }

    public VideoRenderer(Callbacks callbacks) {
    }
}
