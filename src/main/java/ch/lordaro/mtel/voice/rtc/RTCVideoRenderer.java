/*
 * Holds a single, process-wide pair of local and remote WebRTC render callbacks, so one part of
 * the app can set them and another can read them. Both stay null until set.
 */
package ch.lordaro.mtel.voice.rtc;

import org.webrtc.VideoRenderer;

public class RTCVideoRenderer {

	private VideoRenderer.Callbacks remoteRender;
	private VideoRenderer.Callbacks localRender;

	private static RTCVideoRenderer instance = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance. The getters and
	 * setters are not synchronized.
	 */
	public static synchronized RTCVideoRenderer getInstance() {
		if (instance == null) {
			instance = new RTCVideoRenderer();
		}

		return instance;
	}

	public VideoRenderer.Callbacks getLocalRender() {
		return localRender;
	}

	public void setLocalRender(VideoRenderer.Callbacks localRender) {
		this.localRender = localRender;
	}

	public VideoRenderer.Callbacks getRemoteRender() {
		return remoteRender;
	}

	public void setRemoteRender(VideoRenderer.Callbacks remoteRender) {
		this.remoteRender = remoteRender;
	}
}
