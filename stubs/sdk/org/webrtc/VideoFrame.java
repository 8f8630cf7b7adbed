// Stand-in for WebRTC's org.webrtc.VideoFrame (libwebrtc Android SDK): a frame of a given buffer size and rotation.
package org.webrtc;

public class VideoFrame {

	public interface Buffer {
		int getWidth();

		int getHeight();
	}

	final Buffer buffer;
	final int rotation;
	final long timestampNs;

	public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
		this.buffer = buffer;
		this.rotation = rotation;
		this.timestampNs = timestampNs;
	}

	public Buffer getBuffer() {
		return buffer;
	}

	public int getRotation() {
		return rotation;
	}

	public long getTimestampNs() {
		return timestampNs;
	}

	public int getRotatedWidth() {
		return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight();
	}

	public int getRotatedHeight() {
		return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth();
	}
}
