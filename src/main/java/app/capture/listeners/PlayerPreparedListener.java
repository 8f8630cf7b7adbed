package app.capture.listeners;

import android.media.MediaPlayer;

import com.e1c.mobile.CaptureActivity;

/**
 * Shows the duration of the prepared recording and sizes the seek bar to it in milliseconds.
 */
public class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {

	public final CaptureActivity activity;

	public PlayerPreparedListener(CaptureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		activity.durationText.setText(activity.formatTime(mp.getDuration()));
		// In milliseconds like the duration, so progress can be set to a playback position
		// directly.
		activity.seekBar.setMax(mp.getDuration());
	}
}
