// Stand-in for WebRTC's org.webrtc.RtpReceiver (libwebrtc Android SDK).
package org.webrtc;

public class RtpReceiver {

	final MediaStreamTrack track;

	RtpReceiver(MediaStreamTrack track) {
		this.track = track;
	}

	public MediaStreamTrack track() {
		return track;
	}
}
