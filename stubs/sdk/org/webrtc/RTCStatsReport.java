// Stand-in for WebRTC's org.webrtc.RTCStatsReport (libwebrtc Android SDK).
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {

	final long timestampUs;
	final Map<String, RTCStats> stats;

	RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
		this.timestampUs = timestampUs;
		this.stats = stats;
	}

	public Map<String, RTCStats> getStatsMap() {
		return stats;
	}
}
