// Stand-in for the old org.webrtc PeerConnection API (no media is captured, sent or played): a track of a media stream.
package org.webrtc;

public class MediaStreamTrack {

    private final String id;
    private boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public boolean enabled() {
        return enabled;
    }

    /**
     * An empty body here, unlike WebRTC, which frees the native track.
     */
    public void dispose() {
    }
}
