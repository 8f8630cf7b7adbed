// Stand-in for WebRTC's org.webrtc.RTCStats (libwebrtc Android SDK).
package org.webrtc;

import java.util.Map;

public class RTCStats {

	final long timestampUs;
	final String type;
	final String id;
	final Map<String, Object> members;

	RTCStats(long timestampUs, String type, String id, Map<String, Object> members) {
		this.timestampUs = timestampUs;
		this.type = type;
		this.id = id;
		this.members = members;
	}

	public String getType() {
		return type;
	}

	public Map<String, Object> getMembers() {
		return members;
	}
}
