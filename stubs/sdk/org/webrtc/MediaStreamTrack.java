// Stand-in for WebRTC's org.webrtc.MediaStreamTrack (libwebrtc Android SDK).
package org.webrtc;

public class MediaStreamTrack {

	public static final String AUDIO_TRACK_KIND = "audio";
	public static final String VIDEO_TRACK_KIND = "video";

	final String id;
	final String kind;
	volatile boolean enabled = true;

	MediaStreamTrack(String id, String kind) {
		this.id = id;
		this.kind = kind;
	}

	public String id() {
		return id;
	}

	public String kind() {
		return kind;
	}

	public boolean enabled() {
		return enabled;
	}

	/**
	 * Always returns true, where the real method returns the native result.
	 */
	public boolean setEnabled(boolean enable) {
		enabled = enable;
		return true;
	}
}
