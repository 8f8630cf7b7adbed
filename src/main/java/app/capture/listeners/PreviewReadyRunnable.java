package app.capture.listeners;

import com.e1c.mobile.CameraNewImpl;

/**
 * Shows the capture controls when the camera2 preview starts and removes them when it stops.
 */
public class PreviewReadyRunnable implements Runnable {

	public final CameraNewImpl impl;

	public PreviewReadyRunnable(CameraNewImpl impl) {
		this.impl = impl;
	}

	@Override
	public void run() {
		// previewing is read when this runs, not when posted.
		impl.activity.addControls(impl.previewing);
	}
}
