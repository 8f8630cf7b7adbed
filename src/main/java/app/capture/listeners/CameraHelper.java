package app.capture.listeners;

import android.hardware.Camera;
import android.os.Handler;

/**
 * Keeps a legacy camera in focus while it previews: autofocus runs again 2 s after each one ends,
 * until stop.
 */
public class CameraHelper implements Runnable, Camera.AutoFocusCallback {

	public final Camera camera;
	/**
	 * Posts run on the looper of the constructing thread.
	 */
	public final Handler handler = new Handler();
	public boolean running = true;

	public CameraHelper(Camera camera) {
		this.camera = camera;
		handler.postDelayed(this, 2000);
	}

	@Override
	public void run() {
		camera.autoFocus(this);
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (running) {
			// After stop, a focus that finishes schedules nothing more.
			handler.postDelayed(this, 2000);
		}
	}

	public void stop() {
		running = false;
		// Removes a pending run; a focus already in progress still calls back but stops there.
		handler.removeCallbacks(this);
	}
}
