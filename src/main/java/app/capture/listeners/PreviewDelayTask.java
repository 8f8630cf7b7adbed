package app.capture.listeners;

import com.e1c.mobile.CaptureActivity;

/**
 * Progress of the recorded video's playback; at the end only the play button is reset.
 */
public class PreviewDelayTask extends ProgressUpdater {

	public PreviewDelayTask(CaptureActivity activity) {
		super(activity);
	}

	@Override
	public void onEnd() {
		// Unlike ProgressUpdater, resetPlayback is not called; only the button is reset.
		activity.resetPlayButton();
	}
}
