// Stand-in for WebRTC's org.webrtc.CameraVideoCapturer (libwebrtc Android SDK).
package org.webrtc;

public interface CameraVideoCapturer extends VideoCapturer {

	interface CameraEventsHandler {
	}
}
