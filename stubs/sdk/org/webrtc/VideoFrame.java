// Stand-in for WebRTC's org.webrtc.VideoFrame (libwebrtc Android SDK): a frame of a given size, upright.
package org.webrtc;

public class VideoFrame {

	final int width;
	final int height;

	VideoFrame(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getRotatedWidth() {
		return width;
	}

	public int getRotatedHeight() {
		return height;
	}
}
