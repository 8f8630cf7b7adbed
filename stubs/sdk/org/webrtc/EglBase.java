// Stand-in for WebRTC's org.webrtc.EglBase (libwebrtc Android SDK): an EGL context holder; this process renders no GL.
package org.webrtc;

public class EglBase {

	public interface Context {
	}

	final Context context = new Context() {
	};

	public static EglBase create() {
		return new EglBase();
	}

	public Context getEglBaseContext() {
		return context;
	}

	/**
	 * Does nothing here; the real release frees the EGL context.
	 */
	public void release() {
	}
}
