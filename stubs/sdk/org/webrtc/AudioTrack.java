// Stand-in for WebRTC's org.webrtc.AudioTrack (libwebrtc Android SDK).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {

	AudioTrack(String id) {
		super(id, AUDIO_TRACK_KIND);
	}
}
