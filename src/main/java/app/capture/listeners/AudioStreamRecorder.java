package app.capture.listeners;

import android.annotation.SuppressLint;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.e1c.mobile.MultimediaToolsImpl;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Records PCM from the microphone into a stream on its own thread. Clearing running ends it; then
 * the recorder is released and the stream closed. While paused the samples read are dropped.
 */
public class AudioStreamRecorder implements Runnable {

	public final OutputStream stream;
	public final AudioRecord record;
	public final byte[] buffer;
	/**
	 * Volatile so the recording thread sees a clear made from another thread.
	 */
	public volatile boolean running = true;
	public volatile boolean paused;

	@SuppressLint("MissingPermission")
	public AudioStreamRecorder(MultimediaToolsImpl impl, OutputStream stream, int sampleRate, int channelConfig,
			int encoding, int bufferSize) {
		this.stream = stream;
		buffer = new byte[bufferSize];
		record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, encoding, bufferSize);
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			// On failure the recorder is released and no thread starts.
			record.release();
			throw new IllegalStateException("AudioRecord is not initialized");
		}
		// Recording must start before the thread's first read.
		record.startRecording();
		new Thread(this, "AudioStreamRecorder").start();
	}

	@Override
	public void run() {
		try {
			while (running) {
				int count = record.read(buffer, 0, buffer.length);
				// A negative count is an AudioRecord error and ends the loop.
				if (count < 0) {
					break;
				}
				// Reading goes on while paused; the samples are just not written.
				if (!paused) {
					stream.write(buffer, 0, count);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs after a write error as well as after a stop.
			record.stop();
			record.release();
			try {
				stream.close();
			} catch (IOException ignore) {
			}
		}
	}
}
