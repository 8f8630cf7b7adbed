package app.capture.listeners;

import android.view.View;

import com.e1c.mobile.CaptureActivity;

/**
 * A tap on the video works as a tap on the play button.
 */
public class PreviewClickListener implements View.OnClickListener {

	public final CaptureActivity activity;

	public PreviewClickListener(CaptureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		// Passing playButton sends the tap through the same path as the play button.
		activity.onClick(activity.playButton);
	}
}
