/*
 * The host's part: the phone's media recorder, Robolectric's ShadowMediaRecorder that also writes its output file
 * when it stops: an MP4 (3GP for that output format) whose movie header holds the length of the take by the
 * looper's clock, pauses left out. The media it would encode (camera frames, microphone sound) is not kept.
 */
package engine;

import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaRecorder.class)
public class ShadowMediaRecorder extends org.robolectric.shadows.ShadowMediaRecorder
{
	private long since, length;

	@Override
	@Implementation
	protected void start()
	{
		super.start();
		length = 0;
		since = SystemClock.uptimeMillis();
	}

	@Implementation
	protected void pause()
	{
		// This stub checks no state, unlike Android, where pause() before start() or after stop()
		// throws IllegalStateException.
		length += SystemClock.uptimeMillis() - since;
		since = -1;
	}

	@Implementation
	protected void resume()
	{
		since = SystemClock.uptimeMillis();
	}

	@Override
	@Implementation
	protected void stop()
	{
		if (getState() != STATE_RECORDING)
			throw new IllegalStateException("stop() in state " + getState());
		super.stop();
		if (since >= 0)
			length += SystemClock.uptimeMillis() - since;
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(getOutputPath())))
		{
			String brand = getOutputFormat() == MediaRecorder.OutputFormat.THREE_GPP ? "3gp4" : "isom";
			out.writeInt(24);
			out.writeBytes("ftyp" + brand);
			out.writeInt(0x200);
			out.writeBytes(brand + "mp41");
			out.writeInt(8 + 108);
			out.writeBytes("moov");
			out.writeInt(108);
			out.writeBytes("mvhd");
			out.write(new byte[12]);
			out.writeInt(1000);
			out.writeInt((int) length);
			out.writeInt(0x10000);
			out.writeShort(0x100);
			out.write(new byte[10]);
			for (int v : new int[] {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000})
				out.writeInt(v);
			out.write(new byte[24]);
			out.writeInt(2);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
