// Stand-in for WebRTC's org.webrtc.VideoTrack (libwebrtc Android SDK): hands each frame to its sinks and, while
// enabled, to the remote copies of itself held by connected peer connections of this process.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {

	final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();
	final List<VideoTrack> remotes = new CopyOnWriteArrayList<>();
	// For a received track: the sending track and the connection that receives it
	final VideoTrack source;
	final PeerConnection receiver;
	volatile long frames;
	long statsFrames;
	long statsNs = System.nanoTime();

	VideoTrack(String id) {
		this(id, null, null);
	}

	VideoTrack(String id, VideoTrack source, PeerConnection receiver) {
		super(id, VIDEO_TRACK_KIND);
		this.source = source;
		this.receiver = receiver;
		if (source != null)
			source.remotes.add(this);
	}

	/**
	 * A null sink is stored here, unlike the real track, which throws IllegalArgumentException.
	 */
	public void addSink(VideoSink sink) {
		sinks.addIfAbsent(sink);
	}

	public void removeSink(VideoSink sink) {
		sinks.remove(sink);
	}

	void unlink() {
		source.remotes.remove(this);
	}

	void deliver(VideoFrame frame) {
		frames++;
		for (VideoSink sink : sinks)
			sink.onFrame(frame);
		if (enabled)
			for (VideoTrack remote : remotes)
				if (remote.receiver.iceState == PeerConnection.IceConnectionState.CONNECTED)
					remote.deliver(frame);
	}
}
