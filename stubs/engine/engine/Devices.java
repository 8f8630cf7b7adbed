/*
 * The host's part: the phone's devices that calls and Bluetooth use, as Robolectric's shadows provide them, and
 * what they broadcast when the user plugs, pairs or searches: the earpiece, the proximity sensor, the wired
 * headset, the Bluetooth adapter, a Bluetooth headset (its SCO audio link) and the devices a Bluetooth search finds.
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSensor;

public class Devices
{
	private static BluetoothHeadset headset;
	private static AudioDeviceInfo wired;

	private static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Sends a broadcast and lets the main looper deliver it. */
	private static void broadcast(Intent intent)
	{
		context().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static AudioManager audioManager()
	{
		return (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
	}

	/** The phone has an earpiece (a telephone's). */
	public static void telephony()
	{
		shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
	}

	public static void proximitySensor()
	{
		shadowOf((SensorManager) context().getSystemService(Context.SENSOR_SERVICE))
			.addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
	}

	public static void proximity(float distance)
	{
		SensorManager manager = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
			.setSensor(manager.getDefaultSensor(Sensor.TYPE_PROXIMITY)).setValues(new float[] {distance}).build());
	}

	/** Plugs a wired headset in (it joins the audio devices) or pulls it out, with the broadcast of either. */
	public static void wiredHeadset(boolean plugged)
	{
		if (plugged)
			shadowOf(audioManager()).addOutputDevice(wired = AudioDeviceInfoBuilder.newBuilder()
				.setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build(), false);
		else
			shadowOf(audioManager()).removeOutputDevice(wired, false);
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
	}

	/** The user has granted the Bluetooth permissions; the adapter is on or off. */
	public static BluetoothAdapter bluetooth(boolean enabled)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(enabled);
		return adapter;
	}

	/** The phone has the headset profile and carries SCO audio (before a call starts routing). */
	public static void headsetProfile()
	{
		headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(bluetooth(true)).setProfileProxy(BluetoothProfile.HEADSET, headset);
		shadowOf(audioManager()).setIsBluetoothScoAvailableOffCall(true);
	}

	public static BluetoothDevice device(String address, String name)
	{
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	/** A Bluetooth headset connects or disconnects, with the headset profile's broadcast. */
	public static void headset(String address, boolean connected)
	{
		BluetoothDevice device = device(address, "Headset " + address);
		if (connected)
			shadowOf(headset).addConnectedDevice(device);
		else
			shadowOf(headset).removeDevice(device);
		broadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
			.putExtra(BluetoothProfile.EXTRA_STATE, connected ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED)
			.putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, connected ? BluetoothProfile.STATE_DISCONNECTED : BluetoothProfile.STATE_CONNECTED)
			.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	/** The headset's SCO audio link changes state (BluetoothHeadset.STATE_AUDIO_*: 10 off, 11 connecting, 12 on). */
	public static void scoAudio(int state)
	{
		broadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
			.putExtra(BluetoothProfile.EXTRA_STATE, state));
	}

	/** What the call's audio looks like now. */
	public static String audio()
	{
		AudioManager am = audioManager();
		return "mode=" + am.getMode() + " speaker=" + am.isSpeakerphoneOn() + " micMute=" + am.isMicrophoneMute()
			+ " sco=" + am.isBluetoothScoOn();
	}

	/** A Bluetooth search comes upon a device. */
	public static void found(String address, String name)
	{
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device(address, name)));
	}

	public static void searchFinished()
	{
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
	}

	/** The remote device's end of a serial link: what it has received so far. */
	public static String serialReceived(Object connection) throws Exception
	{
		InputStream in = shadowOf(socket(connection)).getOutputStreamSink();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		while (in.available() > 0)
			bytes.write(in.read());
		return bytes.toString("UTF-8");
	}

	/** The remote device's end of a serial link: it sends text. */
	public static void serialSend(Object connection, String text) throws Exception
	{
		shadowOf(socket(connection)).getInputStreamFeeder().write(text.getBytes("UTF-8"));
	}

	private static BluetoothSocket socket(Object connection) throws IllegalAccessException
	{
		for (Field f : connection.getClass().getDeclaredFields())
			if (f.getType() == BluetoothSocket.class)
			{
				f.setAccessible(true);
				return (BluetoothSocket) f.get(connection);
			}
		throw new IllegalArgumentException("no socket in " + connection);
	}
}
