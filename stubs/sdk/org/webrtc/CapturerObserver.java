// Stand-in for WebRTC's org.webrtc.CapturerObserver (libwebrtc Android SDK).
package org.webrtc;

public interface CapturerObserver {
	void onFrameCaptured(VideoFrame frame);
}
