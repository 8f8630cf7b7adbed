package app.capture.listeners;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;

import com.e1c.mobile.CaptureActivity;

/**
 * Follows the device angle while the capture activity is locked to portrait: the angle is rounded to
 * a quarter turn and taken as the display rotation, then the controls are placed and turned for it
 * (or the shown preview is turned).
 */
public class OrientationListener extends OrientationEventListener {

	public final CaptureActivity activity;

	public OrientationListener(Context context, CaptureActivity activity, int rate) {
		super(context, rate);
		this.activity = activity;
	}

	@Override
	public void onOrientationChanged(int orientation) {
		// The device lies flat; the last rotation is kept.
		if (orientation == ORIENTATION_UNKNOWN) {
			return;
		}
		// A device turned clockwise by 90 degrees shows its display rotated by 270, e.g. 80 gives 270.
		int rotation = (360 - (orientation + 45) / 90 % 4 * 90) % 360;
		// Angles 315..44 give 0, 45..134 give 270, 135..224 give 180 and 225..314 give 90; nothing
		// moves until the quarter changes.
		if (rotation == CaptureActivity.controlRotation) {
			return;
		}
		// Taken from the old rotation before it is overwritten; it is where the capture button's
		// turn starts.
		int from = activity.adjustRotation(CaptureActivity.controlRotation);
		CaptureActivity.controlRotation = rotation;
		// With a preview layout shown only that layout turns; the controls are left where they
		// are.
		if (activity.previewLayout != null) {
			activity.previewLayout.setRotation(rotation);
			return;
		}
		int angle = activity.adjustRotation(rotation);
		place(activity.closeButton, activity.getCloseButtonLayout(rotation, true), angle);
		place(activity.switchButton, activity.getSwitchButtonLayout(rotation), angle);
		place(activity.flashButton, activity.getFlashButtonLayout(rotation), angle);
		if (activity.captureButton != null) {
			activity.captureButton.setLayoutParams(activity.getCaptureButtonLayout(rotation));
			// Pivot at the button's center: half its width and half its height.
			activity.captureButton.startAnimation(activity.createRotateAnimation(from, angle,
					activity.captureButton.getWidth() >> 1, activity.captureButton.getHeight() >> 1));
		}
		if (activity.chronometer != null && activity.mode == CaptureActivity.MODE_VIDEO) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) activity.chronometer.getLayoutParams();
			// Only the gravity of the chronometer's own params changes; its other layout values
			// are kept.
			lp.gravity = activity.getGravity(rotation, 3);
			place(activity.chronometer, lp, angle);
		}
	}

	/**
	 * Views not created yet (null) are skipped.
	 */
	public static void place(View view, FrameLayout.LayoutParams params, int angle) {
		if (view != null) {
			view.setLayoutParams(params);
			view.setRotation(angle);
		}
	}
}
