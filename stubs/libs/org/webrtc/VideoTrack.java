// Stand-in for the old org.webrtc PeerConnection API (no media is captured, sent or played): a video track; renderers get no frames.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {

    VideoTrack(String id) {
        super(id);
    }

    public void addRenderer(VideoRenderer renderer) {
    }
}
