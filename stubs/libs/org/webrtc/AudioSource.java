// Stand-in for the old org.webrtc PeerConnection API (no media is captured, sent or played): a microphone source.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
