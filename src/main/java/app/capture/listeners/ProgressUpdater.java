package app.capture.listeners;

import android.media.MediaPlayer;

import com.e1c.mobile.CaptureActivity;

/**
 * Runs every 50 ms on the activity's handler while playback is shown: moves the elapsed time and
 * seek bar, and resets the play button when the recording has played to its end.
 */
public class ProgressUpdater implements Runnable {

	public final CaptureActivity activity;

	public ProgressUpdater(CaptureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// The player is only touched while playing is set.
		MediaPlayer player = activity.mediaPlayer;
		if (activity.playing) {
			if (player.isPlaying()) {
				// Position is counted from wall time since play started, clamped to the duration.
				long position = Math.min(activity.seekPosition + System.currentTimeMillis() - activity.playStartTime,
						player.getDuration());
				activity.elapsedText.setText(activity.formatTime(position));
				// position never exceeds the duration, so the int cast fits the seek bar's max.
				activity.seekBar.setProgress((int) position);
			} else {
				// Played to the end: the next start plays from the beginning.
				activity.seekPosition = 0;
				// Overridable: PreviewDelayTask only resets the button.
				onEnd();
			}
		}
		// releasePlayer and stopPreview clear the handler, which ends the updates.
		if (activity.handler != null) {
			// Ticks also go on while not playing.
			activity.handler.postDelayed(this, 50);
		}
	}

	public void onEnd() {
		activity.resetPlayback();
	}
}
