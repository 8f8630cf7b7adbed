package app.capture.listeners;

import com.e1c.mobile.MultimediaToolsImpl;

/**
 * Tells native code on the UI thread that audio recording has stopped.
 */
public class AudioRecordingStoppedTask implements Runnable {

	public final MultimediaToolsImpl impl;

	public AudioRecordingStoppedTask(MultimediaToolsImpl impl) {
		this.impl = impl;
	}

	@Override
	public void run() {
		// The handle is read when the task runs, not when it is built.
		MultimediaToolsImpl.NativeOnStopAudioRecording(impl.nativeHandle);
	}
}
