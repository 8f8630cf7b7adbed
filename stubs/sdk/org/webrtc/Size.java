// Stand-in for WebRTC's org.webrtc.Size (libwebrtc Android SDK).
package org.webrtc;

public class Size {

	public int width;
	public int height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
