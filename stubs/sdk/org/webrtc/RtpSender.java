// Stand-in for WebRTC's org.webrtc.RtpSender (libwebrtc Android SDK).
package org.webrtc;

public class RtpSender {

	final MediaStreamTrack track;
	RtpParameters parameters = new RtpParameters();

	RtpSender(MediaStreamTrack track) {
		this.track = track;
		parameters.encodings.add(new RtpParameters.Encoding());
	}

	public MediaStreamTrack track() {
		return track;
	}

	public RtpParameters getParameters() {
		return parameters;
	}

	/**
	 * Always returns true, but the real sender can refuse.
	 */
	public boolean setParameters(RtpParameters parameters) {
		this.parameters = parameters;
		return true;
	}
}
