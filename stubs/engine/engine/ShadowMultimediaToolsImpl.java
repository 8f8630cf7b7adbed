/*
 * Engine stand-in for the device locks of com.e1c.mobile.MultimediaToolsImpl (1 microphone, 2 camera): the engine
 * lends a device to one user at a time, so a lock succeeds only while the device is free and an unlock frees it.
 * A new process (another App activity) starts with every device free.
 * The engine's audio record stream: the engine keeps where it asked a handle to record to (the file, channels and
 * sample rate of its last startAudioRecording), and the stream it opens for the handle writes that file as a WAV:
 * 16-bit PCM after a header whose sizes are filled in when the stream is closed.
 */
package engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.e1c.mobile.App;
import com.e1c.mobile.MultimediaToolsImpl;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MultimediaToolsImpl.class)
public class ShadowMultimediaToolsImpl
{
	private static final Set<Integer> locked = new HashSet<>();
	private static Object process;

	@Implementation
	protected static synchronized boolean NativeTryLockDevices(int deviceId)
	{
		if (process != App.sActivity)
			locked.clear();
		process = App.sActivity;
		return locked.add(deviceId);
	}

	@Implementation
	protected static synchronized void NativeUnlockDevices(int deviceId)
	{
		locked.remove(deviceId);
	}

	private static final Map<Long, Object[]> recordings = new ConcurrentHashMap<>();

	@RealObject
	private MultimediaToolsImpl tools;

	@Implementation
	protected int startAudioRecording(String filePath, int codec, boolean isStereo, int sampleRate, int bitRate, boolean pausable)
	{
		recordings.put(tools.nativeHandle, new Object[] {filePath, isStereo ? 2 : 1, sampleRate});
		return reflector(Tools.class, tools).startAudioRecording(filePath, codec, isStereo, sampleRate, bitRate, pausable);
	}

	@Implementation
	protected static OutputStream NativeOpenAudioRecordStream(long handle) throws IOException
	{
		Object[] r = recordings.get(handle);
		return r == null ? null : new WavStream((String) r[0], (int) r[1], (int) r[2]);
	}

	@ForType(MultimediaToolsImpl.class)
	interface Tools
	{
		@Direct
		int startAudioRecording(String filePath, int codec, boolean isStereo, int sampleRate, int bitRate, boolean pausable);
	}

	static class WavStream extends OutputStream
	{
		final RandomAccessFile file;
		final int channels, rate;

		WavStream(String path, int channels, int rate) throws IOException
		{
			file = new RandomAccessFile(path, "rw");
			file.setLength(0);
			file.write(new byte[44]);
			this.channels = channels;
			this.rate = rate;
		}

		@Override
		public void write(int b) throws IOException
		{
			file.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			file.write(b, off, len);
		}

		@Override
		public void close() throws IOException
		{
			int data = (int) file.length() - 44;
			ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
			h.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) channels).putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2))
				.putShort((short) 16).put("data".getBytes()).putInt(data);
			file.seek(0);
			file.write(h.array());
			file.close();
		}
	}
}
