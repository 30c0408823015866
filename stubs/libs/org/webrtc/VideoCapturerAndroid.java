// Stand-in for the old org.webrtc PeerConnection API (no media is captured, sent or played): the Android camera capturer; there is no camera here.
package org.webrtc;

public class VideoCapturerAndroid extends VideoCapturer {

    public interface CameraEventsHandler {
        void onCameraError(String errorDescription);

        void onCameraFreezed(String errorDescription);

        void onCameraOpening(int cameraId);

        void onFirstFrameAvailable();

        void onCameraClosed();
    }

    private VideoCapturerAndroid() {
    }

    /** Null: no camera by that name (the stand-in has no cameras). */
    public static VideoCapturerAndroid create(String name, CameraEventsHandler eventsHandler) {
        return null;
    }
}
