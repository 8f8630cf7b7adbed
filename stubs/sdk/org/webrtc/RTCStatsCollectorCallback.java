// Stand-in for WebRTC's org.webrtc.RTCStatsCollectorCallback (libwebrtc Android SDK).
package org.webrtc;

public interface RTCStatsCollectorCallback {
	void onStatsDelivered(RTCStatsReport report);
}
