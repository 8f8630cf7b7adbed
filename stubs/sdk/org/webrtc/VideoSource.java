// Stand-in for WebRTC's org.webrtc.VideoSource (libwebrtc Android SDK): hands captured frames to its tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {

	final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();
	final CapturerObserver capturerObserver = frame -> {
		for (VideoTrack track : tracks)
			track.deliver(frame);
	};

	public CapturerObserver getCapturerObserver() {
		return capturerObserver;
	}

	public void dispose() {
		tracks.clear();
	}
}
