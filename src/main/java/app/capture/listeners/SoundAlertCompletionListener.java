/*
 * Releases the audio focus held for an alert once its sound ends, passing the same
 * alertFocusListener of the shared MultimediaToolsImpl that the focus request used.
 */
package app.capture.listeners;

import android.media.MediaPlayer;

import com.e1c.mobile.MultimediaToolsImpl;

/**
 * End of a sound alert: gives the focus back.
 */
public class SoundAlertCompletionListener implements MediaPlayer.OnCompletionListener {

	public final MultimediaToolsImpl impl;

	public SoundAlertCompletionListener(MultimediaToolsImpl impl) {
		this.impl = impl;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		impl.audioManager.abandonAudioFocus(impl.alertFocusListener);
	}
}
