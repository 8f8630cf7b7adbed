/*
 * A click handler that asks the capture activity's capturer to switch cameras. The capturer is
 * read at click time, not at construction.
 */
package app.capture.listeners;

import android.view.View;

import com.e1c.mobile.CaptureActivity;

public class SwitchCameraClickListener implements View.OnClickListener {

	public final CaptureActivity activity;

	@Override
	public void onClick(View view) {
		activity.capturer.switchCamera();
	}

	public SwitchCameraClickListener(CaptureActivity activity) {
		this.activity = activity;
	}
}
