// Stand-in for the old org.webrtc PeerConnection API (no media is captured, sent or played): an audio track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
