/*
 * The host's part for the capture jobs (what a phone has and does, on top of Robolectric's shadows): the activity
 * manager starting the activities the app asks for and destroying those that finish; the cameras (old API and
 * camera2) with their picture and stream sizes; the scene they are pointed at, which becomes the JPEG a camera
 * takes and the preview frames it gives (a colour, a picture file or a barcode drawn by zxing's writer); the
 * microphone, which hears a 440 Hz tone in real time (by the looper's clock); the media files the player opens
 * (their length read from the WAV, MP4 or MP3 data); the speech engine's languages and the vibrator.
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.AudioRecord;
import android.media.CamcorderProfile;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;

import com.e1c.mobile.App;
import com.e1c.mobile.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class Media
{
	/** What the cameras are pointed at; null is the dark. */
	public static Bitmap scene;
	/** The activities started over the app, the top one last, and the one each was started over. */
	private static final List<Activity[]> shown = new ArrayList<>();

	private static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	// ---- the activity manager

	private static Instrumentation system()
	{
		return ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getActivityThread(), "getInstrumentation");
	}

	/** Starts the activity the app asked for last, as Android does, and shows it; null if none was asked for. */
	public static Activity launch() throws ClassNotFoundException
	{
		phone();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null)
			return null;
		Instrumentation system = system();
		Activity below = Host.screen;
		system.callActivityOnPause(below);
		Activity top = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
			.setup().get();
		system.callActivityOnStop(below);
		shown.add(new Activity[] {top, below});
		Host.screen = top;
		settle();
		return top;
	}

	/** Destroys the started activities that have finished, as Android does, and shows again the one below. */
	private static void settle()
	{
		Instrumentation system = system();
		for (int i = shown.size() - 1; i >= 0; i--)
		{
			Activity top = shown.get(i)[0], below = shown.get(i)[1];
			if (!top.isFinishing())
				continue;
			shown.remove(i);
			system.callActivityOnPause(top);
			system.callActivityOnRestart(below);
			system.callActivityOnStart(below);
			system.callActivityOnResume(below);
			system.callActivityOnStop(top);
			system.callActivityOnDestroy(top);
			if (Host.screen == top)
				Host.screen = below;
		}
	}

	/** The user leaves the activity on the screen for ms (its pause and stop) and comes back to it. */
	public static void away(long ms)
	{
		phone();
		Activity top = Host.screen;
		system().callActivityOnPause(top);
		system().callActivityOnStop(top);
		Host.idle(ms);
		system().callActivityOnRestart(top);
		system().callActivityOnStart(top);
		system().callActivityOnResume(top);
	}

	/** Lets the clock run for ms as Host.idle does, then settles finished activities. */
	public static void idle(long ms)
	{
		phone();
		Host.idle(ms);
		settle();
		Host.idle(0);
	}

	/** Lets the clock run (Media.idle) until done says so, for ms at most; whether it did. */
	public static boolean until(BooleanSupplier done, long ms)
	{
		for (long waited = 0; !done.getAsBoolean(); waited += 20)
		{
			if (waited >= ms)
				return false;
			idle(20);
		}
		return true;
	}

	// ---- the cameras

	/** The phone has an old-API camera facing front or back, taking pictures of the sizes given ("WxH,WxH..."). */
	public static void camera(int id, boolean front, String pictureSizes)
	{
		phone();
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = front ? 270 : 90;
		org.robolectric.shadows.ShadowCamera.addCameraInfo(id, info);
		ShadowPackageManager pm = shadowOf(context().getPackageManager());
		pm.setSystemFeature(front ? PackageManager.FEATURE_CAMERA_FRONT : PackageManager.FEATURE_CAMERA, true);
		pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		if (!front)
		{
			pm.setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
			pm.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		}
		Camera camera = Camera.open(id);
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("picture-size-values", pictureSizes);
		parameters.set("picture-size", pictureSizes.split(",")[0]);
		if (front)
			parameters.remove("flash-mode-values");
		camera.release();
		ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH,
			ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, 2, 2, 12000000, 30, 1280, 720, 3, 128000, 48000, 2));
		ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_LOW,
			ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_LOW, 1, 1, 192000, 15, 176, 144, 1, 12200, 8000, 1));
	}

	/**
	 * The phone has a camera2 camera (the same camera through the old API too) with the hardware level given
	 * (0 limited, 1 full, 2 legacy, 3 level 3), JPEG sizes and preview/recording sizes ("WxH,WxH...").
	 */
	public static void camera2(String id, boolean front, int level, String jpegSizes, String streamSizes)
	{
		camera(Integer.parseInt(id), front, jpegSizes);
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics c = shadowOf(characteristics);
		c.set(CameraCharacteristics.LENS_FACING, front ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK);
		c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
		c.set(CameraCharacteristics.SENSOR_ORIENTATION, front ? 270 : 90);
		c.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, !front);
		c.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, front ? 0f : 10f);
		c.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, front ? new int[] {0} : new int[] {0, 1, 4});
		List<StreamConfiguration> configurations = new ArrayList<>();
		List<StreamConfigurationDuration> durations = new ArrayList<>();
		// JPEG is the BLOB format (0x21) inside the map, preview and recording streams are implementation defined (0x22)
		for (int format : new int[] {0x21, 0x22})
			for (String size : (format == 0x21 ? jpegSizes : streamSizes).split(","))
			{
				String[] wh = size.split("x");
				int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]);
				configurations.add(new StreamConfiguration(format, w, h, false));
				durations.add(new StreamConfigurationDuration(format, w, h, 33333333L));
			}
		c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
			configurations.toArray(new StreamConfiguration[0]), durations.toArray(new StreamConfigurationDuration[0]),
			new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null, null, null, null,
			null, null, false));
		shadowOf((CameraManager) context().getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
	}

	// ---- what the cameras see

	/** Points the cameras at stripes of colour, left to right ("#RRGGBB,#RRGGBB..."), or at what a picture file shows. */
	public static void see(String what)
	{
		phone();
		if (what.startsWith("#"))
		{
			String[] colors = what.split(",");
			scene = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
			for (int x = 0; x < 640; x++)
				for (int y = 0; y < 480; y++)
					scene.setPixel(x, y, Color.parseColor(colors[x * colors.length / 640]));
		}
		else
			scene = BitmapFactory.decodeFile(what);
	}

	/** Points the cameras at a barcode (a zxing BarcodeFormat name) holding text, black on white, filling half the view. */
	public static void barcode(String format, String text) throws Exception
	{
		phone();
		BitMatrix matrix = new MultiFormatWriter().encode(text, BarcodeFormat.valueOf(format), 320, 240);
		scene = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		scene.eraseColor(Color.WHITE);
		for (int y = 0; y < matrix.getHeight(); y++)
			for (int x = 0; x < matrix.getWidth(); x++)
				if (matrix.get(x, y))
					scene.setPixel(160 + x * 320 / matrix.getWidth(), 120 + y * 240 / matrix.getHeight(), Color.BLACK);
	}

	/** The scene scaled to w x h. */
	static Bitmap view(int w, int h)
	{
		if (scene == null)
		{
			Bitmap dark = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			dark.eraseColor(Color.BLACK);
			return dark;
		}
		return Bitmap.createScaledBitmap(scene, w, h, true);
	}

	/** A picture of the scene, w x h, as the camera's JPEG. */
	static byte[] jpeg(int w, int h)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		view(w, h).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** A preview frame of the scene, w x h, in NV21: the luminance plane, then neutral chroma. */
	static byte[] nv21(int w, int h)
	{
		int[] pixels = new int[w * h];
		view(w, h).getPixels(pixels, 0, w, 0, 0, w, h);
		// NV21 is a w*h luminance plane followed by w*h/2 interleaved chroma bytes. For 640x480
		// that is 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[w * h * 3 / 2];
		for (int i = 0; i < pixels.length; i++)
			frame[i] = (byte) ((Color.red(pixels[i]) * 299 + Color.green(pixels[i]) * 587 + Color.blue(pixels[i]) * 114) / 1000);
		// Every chroma byte is 128, so a decoder sees the scene in grey. A real camera's preview
		// frame carries the scene's colour.
		java.util.Arrays.fill(frame, w * h, frame.length, (byte) 128);
		return frame;
	}

	/** The camera in use gives one preview frame of the scene to its preview callback. */
	public static void frame()
	{
		Camera camera = ShadowCamera.inUse;
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Only one preview frame is delivered per call. A phone's camera keeps calling the preview
		// callback for as long as the preview runs.
		shadowOf(camera).invokePreviewCallback(nv21(size.width, size.height));
	}

	// ---- microphone, player, speech, vibrator

	private static Object process;

	/**
	 * The phone's microphone and media player, set once a start (another App): Robolectric resets its shadows
	 * after a test; a new process has no scene, no activities over the app, no camera class chosen, no capture state.
	 */
	public static void phone()
	{
		if (process == App.sActivity)
			return;
		process = App.sActivity;
		scene = null;
		shown.clear();
		ShadowCamera.inUse = null;
		ShadowCaptureActivity.tools.clear();
		CaptureActivity.cameraClass = null;
		CaptureActivity.controlRotation = CaptureActivity.previewRotation = CaptureActivity.deviceRotation = 0;
		CaptureActivity.naturalPortrait = true;
		ShadowAudioRecord.setSourceProvider(Media::microphone);
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd:" + offset + ":" + length(fd, offset));
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			String name = ReflectionHelpers.getField(source, "dataSource");
			int ms = name.startsWith("fd:") ? Integer.parseInt(name.substring(name.lastIndexOf(':') + 1)) : length(name);
			return ms < 0 ? null : new ShadowMediaPlayer.MediaInfo(ms, 0);
		});
	}

	private static final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> recordings = new WeakHashMap<>();

	/** The microphone hears a 440 Hz tone; a read gives what the clock says has been heard since the last one. */
	private static synchronized ShadowAudioRecord.AudioRecordSource microphone(AudioRecord record)
	{
		return recordings.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource()
		{
			final long start = SystemClock.uptimeMillis();
			long frames;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
			{
				int channels = record.getChannelCount(), rate = record.getSampleRate();
				long due = (SystemClock.uptimeMillis() - start) * rate / 1000 - frames;
				int count = (int) Math.min(due, size / (2 * channels));
				if (count <= 0)
				{
					try
					{
						Thread.sleep(5);
					}
					catch (InterruptedException ignored)
					{
					}
					return 0;
				}
				ByteBuffer out = ByteBuffer.wrap(data, offset, count * 2 * channels).order(ByteOrder.LITTLE_ENDIAN);
				for (int i = 0; i < count; i++, frames++)
					for (int c = 0; c < channels; c++)
						out.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * frames / rate)));
				return count * 2 * channels;
			}
		});
	}

	/** The phone's notification sound is the media file given. */
	public static void notificationSound(String path)
	{
		phone();
		Settings.System.putString(context().getContentResolver(), Settings.System.NOTIFICATION_SOUND, path);
	}

	/** The phone's speech engine has a voice for the language tag given (e.g. "en-US"). */
	public static void voice(String tag)
	{
		phone();
		org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(tag));
	}

	/** The phone has a vibrator or not. */
	public static void vibrator(boolean has)
	{
		phone();
		shadowOf((Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(has);
	}

	// ---- media files

	/** The length in ms of the media at a path or URI (the notification sound's through the settings), -1 if unreadable. */
	public static int length(String name)
	{
		if (name.equals(Settings.System.DEFAULT_NOTIFICATION_URI.toString()))
			name = Settings.System.getString(context().getContentResolver(), Settings.System.NOTIFICATION_SOUND);
		if (name == null)
			return -1;
		try (FileChannel in = FileChannel.open(Paths.get(name.replaceFirst("^file://", ""))))
		{
			return length(in, 0);
		}
		catch (IOException | RuntimeException e)
		{
			return -1;
		}
	}

	private static int length(FileDescriptor fd, long offset)
	{
		try
		{
			return length(new FileInputStream(fd).getChannel(), offset);
		}
		catch (IOException | RuntimeException e)
		{
			return -1;
		}
	}

	/** The length in ms of the WAV, MP4 or MP3 data at offset in a file, -1 if it is none of them. */
	static int length(FileChannel in, long offset) throws IOException
	{
		ByteBuffer head = read(in, offset, 12);
		String tag = new String(head.array(), 0, 4, "ISO-8859-1");
		if (tag.equals("RIFF"))
		{
			// WAV: the byte rate of the fmt chunk, the size of the data chunk
			long byteRate = 0;
			for (long at = offset + 12; at + 8 <= in.size(); )
			{
				ByteBuffer chunk = read(in, at, 20).order(ByteOrder.LITTLE_ENDIAN);
				String id = new String(chunk.array(), 0, 4, "ISO-8859-1");
				long size = chunk.getInt(4) & 0xFFFFFFFFL;
				if (id.equals("fmt "))
					byteRate = chunk.getInt(16) & 0xFFFFFFFFL;
				if (id.equals("data") && byteRate > 0)
					return (int) (size * 1000 / byteRate);
				at += 8 + size;
			}
			return -1;
		}
		if (new String(head.array(), 4, 4, "ISO-8859-1").equals("ftyp"))
		{
			// MP4: the timescale and duration of moov/mvhd
			for (long at = offset; at + 8 <= in.size(); )
			{
				ByteBuffer box = read(in, at, 32).order(ByteOrder.BIG_ENDIAN);
				long size = box.getInt(0) & 0xFFFFFFFFL;
				String type = new String(box.array(), 4, 4, "ISO-8859-1");
				if (type.equals("moov"))
				{
					at += 8;
					continue;
				}
				if (type.equals("mvhd"))
					return (int) ((box.getInt(24) & 0xFFFFFFFFL) * 1000 / box.getInt(20));
				if (size < 8)
					return -1;
				at += size;
			}
			return -1;
		}
		// MP3 (MPEG-1 layer III): frames of 1152 samples, each header telling its bit rate, sample rate and padding
		int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
		int[] rates = {44100, 48000, 32000};
		long at = offset, samples = 0;
		int rate = 0;
		if (tag.startsWith("ID3"))
			at += 10 + ((head.get(6) & 0x7F) << 21 | (head.get(7) & 0x7F) << 14 | (head.get(8) & 0x7F) << 7 | head.get(9) & 0x7F);
		while (at + 4 <= in.size())
		{
			ByteBuffer h = read(in, at, 4);
			int b1 = h.get(1) & 0xFF, b2 = h.get(2) & 0xFF;
			// Only MPEG-1 layer III frames are counted. Other MP3 streams, and formats Android's
			// player opens such as Ogg, give -1 here, and then the player shadow gets no media
			// info. A frame at 128 kbps and 44100 Hz takes 144000 * 128 / 44100 = 417 bytes, plus
			// one byte when padded.
			if ((h.get(0) & 0xFF) != 0xFF || (b1 & 0xFE) != 0xFA || b2 >> 4 == 0 || b2 >> 4 == 15 || (b2 >> 2 & 3) == 3)
				break;
			rate = rates[b2 >> 2 & 3];
			at += 144000L * kbps[b2 >> 4] / rate + (b2 >> 1 & 1);
			samples += 1152;
		}
		return rate == 0 ? -1 : (int) (samples * 1000 / rate);
	}

	private static ByteBuffer read(FileChannel in, long at, int count) throws IOException
	{
		ByteBuffer b = ByteBuffer.allocate(count);
		in.read(b, at);
		return b;
	}
}
