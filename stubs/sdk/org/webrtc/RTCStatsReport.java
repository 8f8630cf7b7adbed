// Stand-in for WebRTC's org.webrtc.RTCStatsReport (libwebrtc Android SDK).
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {

	final Map<String, RTCStats> stats;

	RTCStatsReport(Map<String, RTCStats> stats) {
		this.stats = stats;
	}

	public Map<String, RTCStats> getStatsMap() {
		return stats;
	}
}
