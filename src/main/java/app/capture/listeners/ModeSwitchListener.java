package app.capture.listeners;

import android.view.View;

import com.e1c.mobile.CaptureActivity;

/**
 * Flash button handler: each click steps the flash mode off, on, auto and back to off.
 */
public class ModeSwitchListener implements View.OnClickListener {

	public final CaptureActivity activity;

	public ModeSwitchListener(CaptureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// Modes run 0, 1, 2 and 2 wraps to 0; the capturer gets the new mode before the icon is
		// updated.
		activity.flashMode = (activity.flashMode + 1) % 3;
		activity.capturer.setFlashMode(activity.flashMode);
		activity.updateFlashIcon();
	}
}
