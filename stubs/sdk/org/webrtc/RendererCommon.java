// Stand-in for WebRTC's org.webrtc.RendererCommon (libwebrtc Android SDK).
package org.webrtc;

public class RendererCommon {

	public interface RendererEvents {
	}
}
