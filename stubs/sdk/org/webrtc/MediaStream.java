// Stand-in for WebRTC's org.webrtc.MediaStream (libwebrtc Android SDK).
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {

	public final LinkedList<AudioTrack> audioTracks = new LinkedList<>();
	public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();
}
