package app.capture.listeners;

import android.media.MediaPlayer;

import com.e1c.mobile.MultimediaToolsImpl;

/**
 * End of playAudio: gives the focus back, reports the played seconds and deletes the temp file.
 */
public class AudioPlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

	public final MultimediaToolsImpl impl;

	public AudioPlaybackCompletionListener(MultimediaToolsImpl impl) {
		this.impl = impl;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		impl.audioManager.abandonAudioFocus(impl.audioPlayerFocusListener);
		// Duration is in milliseconds and truncated to whole seconds: 2999 ms reports 2.
		MultimediaToolsImpl.NativePlayAudioComplete(impl.nativeHandle, mp.getDuration() / 1000);
		if (impl.playbackTempFile != null) {
			impl.playbackTempFile.delete();
			// Cleared after deleting so a later completion does not touch the same file.
			impl.playbackTempFile = null;
		}
	}
}
