// Stand-in for WebRTC's org.webrtc.SurfaceTextureHelper (libwebrtc Android SDK): no texture here, frames come as
// buffers from the capturer.
package org.webrtc;

public class SurfaceTextureHelper {

	public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
		return new SurfaceTextureHelper();
	}
}
