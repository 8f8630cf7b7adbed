package app.capture.listeners;

import android.widget.SeekBar;

import com.e1c.mobile.CaptureActivity;

/**
 * Seek bar of the recorded audio: a drag by the user moves the player and restarts the position
 * count from there.
 */
public class AudioSeekListener implements SeekBar.OnSeekBarChangeListener {

	public final CaptureActivity activity;

	public AudioSeekListener(CaptureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress set by code arrives with fromUser false and does not seek.
		if (fromUser) {
			// Progress is in milliseconds, the unit seekTo takes.
			activity.mediaPlayer.seekTo(progress);
			activity.seekPosition = progress;
			// Position and start time are reset together.
			activity.playStartTime = System.currentTimeMillis();
			activity.elapsedText.setText(activity.formatTime(progress));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
