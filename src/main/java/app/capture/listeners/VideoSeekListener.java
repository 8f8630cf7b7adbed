package app.capture.listeners;

import com.e1c.mobile.CaptureActivity;

/**
 * Seek bar of the recorded video; it seeks the same way as the audio one.
 */
public class VideoSeekListener extends AudioSeekListener {

	/**
	 * All seek handling is inherited from AudioSeekListener unchanged.
	 */
	public VideoSeekListener(CaptureActivity activity) {
		super(activity);
	}
}
