package app.capture.listeners;

import android.speech.tts.TextToSpeech;

import com.e1c.mobile.MultimediaToolsImpl;

/**
 * Once the speech engine is up, listens to its utterances and tells native code it is ready.
 */
public class TtsInitListener implements TextToSpeech.OnInitListener {

	public final MultimediaToolsImpl impl;

	public TtsInitListener(MultimediaToolsImpl impl) {
		this.impl = impl;
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			impl.tts.setOnUtteranceProgressListener(impl.new TTSUtteranceProgressListener());
		}
		// Native code is told on failure too, so it never waits forever; utterance callbacks are
		// attached only on success.
		MultimediaToolsImpl.NativeTtsInitialized(impl.nativeHandle);
	}
}
