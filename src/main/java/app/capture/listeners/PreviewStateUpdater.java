package app.capture.listeners;

import com.e1c.mobile.CameraOldImpl;

/**
 * Shows the capture controls when the legacy camera preview starts and removes them when it stops.
 */
public class PreviewStateUpdater implements Runnable {

	public final CameraOldImpl impl;

	public PreviewStateUpdater(CameraOldImpl impl) {
		this.impl = impl;
	}

	@Override
	public void run() {
		// previewing is read when this runs, so the controls follow the latest state.
		impl.activity.addControls(impl.previewing);
	}
}
