// Stand-in for WebRTC's org.webrtc.PeerConnectionFactory (libwebrtc Android SDK).
package org.webrtc;

public class PeerConnectionFactory {

	public static class Builder {
		public PeerConnectionFactory createPeerConnectionFactory() {
			return new PeerConnectionFactory();
		}
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Constraints are ignored here, while the real factory passes them to the native audio source.
	 */
	public AudioSource createAudioSource(MediaConstraints constraints) {
		return new AudioSource();
	}

	public AudioTrack createAudioTrack(String id, AudioSource source) {
		return new AudioTrack(id);
	}

	public VideoSource createVideoSource(boolean isScreencast) {
		return new VideoSource();
	}

	public VideoTrack createVideoTrack(String id, VideoSource source) {
		VideoTrack track = new VideoTrack(id);
		source.tracks.add(track);
		return track;
	}

	public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
		return new PeerConnection(observer);
	}
}
