// Stand-in for WebRTC's org.webrtc.RTCStats (libwebrtc Android SDK).
package org.webrtc;

import java.util.Map;

/**
 * Unlike the real class, this has no id or timestamp.
 */
public class RTCStats {

	final String type;
	final Map<String, Object> members;

	RTCStats(String type, Map<String, Object> members) {
		this.type = type;
		this.members = members;
	}

	public String getType() {
		return type;
	}

	public Map<String, Object> getMembers() {
		return members;
	}
}
