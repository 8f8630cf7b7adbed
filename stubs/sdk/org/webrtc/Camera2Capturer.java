// Stand-in for WebRTC's org.webrtc.Camera2Capturer (libwebrtc Android SDK): a daemon thread hands frames of the
// requested size to the observer at the requested rate, in place of the camera's.
package org.webrtc;

import android.content.Context;

public class Camera2Capturer implements CameraVideoCapturer {

	final String cameraName;
	CapturerObserver observer;
	Thread thread;
	volatile boolean running;

	/**
	 * The events handler is ignored: no camera events are reported, unlike WebRTC.
	 */
	public Camera2Capturer(Context context, String cameraName, CameraEventsHandler eventsHandler) {
		this.cameraName = cameraName;
	}

	@Override
	public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
		observer = capturerObserver;
	}

	@Override
	public synchronized void startCapture(final int width, final int height, final int framerate) {
		running = true;
		thread = new Thread(() -> {
			while (running) {
				observer.onFrameCaptured(new VideoFrame(width, height));
				try {
					Thread.sleep(1000 / Math.max(1, framerate));
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "Camera2Capturer " + cameraName);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public synchronized void stopCapture() throws InterruptedException {
		running = false;
		if (thread == null)
			return;
		thread.join();
		thread = null;
	}

	@Override
	public void dispose() {
		running = false;
	}
}
