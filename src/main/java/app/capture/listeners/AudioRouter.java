/*
 * Routes call audio between speakerphone, wired headset, earpiece and Bluetooth headset. start
 * saves the current audio settings, detects wired output and telephony support, switches to
 * communication mode, and prepares the Bluetooth headset profile and receiver through the shared
 * RtcBluetoothManager. It then picks a first device and registers a headset-plug receiver.
 * updateAudioDevice is where a device is chosen: it refreshes the Bluetooth state, may start SCO,
 * and then picks a device by fixed priority. BluetoothHeadsetReceiver calls it after changing the
 * manager's state, and setAudioDevice applies a device only when it differs from the last one.
 */
package app.capture.listeners;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import com.e1c.mobile.App;

public class AudioRouter {

	public enum AudioDevice {
		SPEAKERPHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH_HEADSET, NONE
	}

	public BroadcastReceiver headsetReceiver;
	public RtcBluetoothManager bluetoothManager;

	public AudioManager audioManager;
	/**
	 * These hold the mode, microphone mute and speakerphone values read by start before it changes
	 * any of them.
	 */
	public boolean savedMicMute;
	public int savedMode;
	public boolean savedSpeakerphoneOn;

	public boolean wiredHeadsetOn;
	/**
	 * Set in start from the telephony feature, and used only to allow EARPIECE.
	 */
	public boolean hasEarpiece = false;
	/**
	 * updateAudioDevice reads this: EARPIECE is chosen only when it is true and hasEarpiece is
	 * also true.
	 */
	public boolean proximityNear;

	public boolean started = false;

	/**
	 * Null until start sets it to NONE; setAudioDevice compares against it to skip routing that is
	 * already in place.
	 */
	public AudioDevice selectedDevice = null;

	public AudioRouter() {
		// App.sActivity must already be set. The Bluetooth manager keeps this router so its
		// receiver can ask for a new device choice.
		audioManager = (AudioManager) App.sActivity.getSystemService(Context.AUDIO_SERVICE);
		bluetoothManager = new RtcBluetoothManager(this);
	}

	public void start() {
		// started is set only as the last step, so a start that throws partway through can be
		// called again.
		if (started)
			return;

		savedMode = audioManager.getMode();
		savedMicMute = audioManager.isMicrophoneMute();
		savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
		boolean wired;
		// On API 23 and later the device list is scanned, and a USB audio device also counts as
		// wired, so it routes as WIRED_HEADSET.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			wired = false;
			AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
			for (AudioDeviceInfo deviceInfo : devices) {
				if (deviceInfo.getType() == AudioDeviceInfo.TYPE_USB_DEVICE
						|| deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
						|| deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
					wired = true;
					break;
				}
			}
		} else {
			//noinspection deprecation
			wired = audioManager.isWiredHeadsetOn();
		}
		wiredHeadsetOn = wired;
		// The telephony feature stands in for an earpiece; without it the device falls back to
		// SPEAKERPHONE instead of EARPIECE.
		hasEarpiece = App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);

		// Focus is requested with a null listener, so focus changes are never reported back to
		// this class.
		audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
		audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

		if (audioManager.isMicrophoneMute()) {
			audioManager.setMicrophoneMute(false);
		}

		// Setting NONE here means the first device updateAudioDevice picks always differs from
		// selectedDevice, so the speakerphone setting is applied at least once.
		selectedDevice = AudioDevice.NONE;

		// Bluetooth is prepared only from NONE. In any other state a warning is logged and the
		// existing setup is kept.
		if (bluetoothManager.state != RtcBluetoothManager.State.NONE) {
			Log.w("RTCBluetoothManager", "Invalid BT state: " + bluetoothManager.state);
		} else {
			bluetoothManager.headset = null;
			BluetoothAdapter adapter = bluetoothManager.adapter = BluetoothAdapter.getDefaultAdapter();
			bluetoothManager.scoConnectionAttempts = 0;
			if (adapter == null) {
				Log.w("RTCBluetoothManager", "Bluetooth ISN'T SUPPORTED");
			} else if (!bluetoothManager.audioManager.isBluetoothScoAvailableOffCall()) {
				Log.e("RTCBluetoothManager", "Bluetooth SCO is NOT AVAILABLE OFF CALL");
			} else if (bluetoothManager.adapter.getProfileProxy(App.sActivity.getApplicationContext(),
					bluetoothManager.serviceListener, BluetoothProfile.HEADSET)) {
				// getProfileProxy delivers the headset proxy later to serviceListener. headset was
				// just nulled, so the refresh in updateAudioDevice below is skipped until then.
				IntentFilter bluetoothFilter = new IntentFilter();
				bluetoothFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
				bluetoothFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
				bluetoothManager.receiver = new BluetoothHeadsetReceiver(bluetoothManager);
				App.sActivity.getApplicationContext()
						.registerReceiver(bluetoothManager.receiver, bluetoothFilter);
				// This is the only path out of NONE, so on every failure branch above the
				// Bluetooth state stays NONE.
				bluetoothManager.state = RtcBluetoothManager.State.HEADSET_UNAVAILABLE;
			} else {
				Log.e("RTCBluetoothManager", "bluetooth.getAdapterProxy FAILED");
			}
		}

		// The first device is chosen before the plug receiver exists, so it relies on the
		// wiredHeadsetOn value read above.
		updateAudioDevice();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_HEADSET_PLUG);

		headsetReceiver = new HeadsetPlugReceiver(this);
		App.sActivity.getApplicationContext()
				.registerReceiver(headsetReceiver, filter);

		started = true;
	}

	public void updateAudioDevice() {
		final RtcBluetoothManager.State unavailable = RtcBluetoothManager.State.HEADSET_UNAVAILABLE;
		final RtcBluetoothManager.State available = RtcBluetoothManager.State.HEADSET_AVAILABLE;

		RtcBluetoothManager.State state = bluetoothManager.state;

		Log.d("RTCAudioManager", "updateAudioDevice wired: " + wiredHeadsetOn + ", state:" + state);

		// Only idle Bluetooth states are refreshed. While SCO is connecting or connected the state
		// is left alone, so an active link is not downgraded.
		if (state == RtcBluetoothManager.State.SCO_DISCONNECTING
				|| state == available
				|| state == unavailable) {
			// The refresh needs the profile proxy; before it arrives the state keeps its old
			// value.
			if (bluetoothManager.state != RtcBluetoothManager.State.NONE
					&& bluetoothManager.headset != null) {
				Log.d("RTCBluetoothManager", "bluetoothDeviceState UPDATING");
				bluetoothManager.state = !bluetoothManager.headset.getConnectedDevices().isEmpty()
						? available
						: unavailable;
				Log.d("RTCBluetoothManager",
						"bluetoothDeviceState UPDATED state: " + bluetoothManager.state);
			}
		}

		// Example: a connected headset with 0 attempts moves to SCO_CONNECTING, SCO is started,
		// attempts becomes 1, and a 4000 ms timeout is posted. Once attempts reaches 2 without a
		// reset, the state stays HEADSET_AVAILABLE and only a log line is written.
		if (bluetoothManager.state == available) {
			Log.d("RTCBluetoothManager", "startScoAudio state: " + bluetoothManager.state
					+ ", scoIsOn:" + bluetoothManager.audioManager.isBluetoothScoOn());
			String msg;
			if (bluetoothManager.scoConnectionAttempts >= 2) {
				msg = "TOO MANY ATTEMPS";
			} else if (bluetoothManager.state != available) {
				msg = "startSco failed: Headset is unavailable";
			} else {
				bluetoothManager.state = RtcBluetoothManager.State.SCO_CONNECTING;
				bluetoothManager.audioManager.startBluetoothSco();
				bluetoothManager.audioManager.setBluetoothScoOn(true);
				bluetoothManager.scoConnectionAttempts++;
				Log.d("RTCBluetoothManager", "startTimer");
				bluetoothManager.handler.postDelayed(bluetoothManager.timeoutRunnable, 4000L);
				msg = "startScoAudio is DONE, state: " + bluetoothManager.state
						+ ", scoIsOn:" + bluetoothManager.audioManager.isBluetoothScoOn();
			}
			Log.d("RTCBluetoothManager", msg);
		}

		AudioDevice newAudioDevice;
		// Priority order is connected SCO, then wired, then earpiece when near, then speaker.
		// Example: during SCO_CONNECTING with a wired headset plugged in, WIRED_HEADSET is chosen
		// until SCO reports connected.
		if (bluetoothManager.state == RtcBluetoothManager.State.SCO_CONNECTED)
			newAudioDevice = AudioDevice.BLUETOOTH_HEADSET;
		else if (wiredHeadsetOn)
			newAudioDevice = AudioDevice.WIRED_HEADSET;
		else if (hasEarpiece && proximityNear)
			newAudioDevice = AudioDevice.EARPIECE;
		else
			newAudioDevice = AudioDevice.SPEAKERPHONE;

		setAudioDevice(newAudioDevice);

		Log.d("RTCAudioManager", "new selected device: " + selectedDevice);
	}

	/**
	 * Only the speakerphone flag is changed. The three non-speaker devices all just turn it off
	 * and leave the actual path to the system.
	 */
	public final void setAudioDevice(AudioDevice newAudioDevice) {
		Log.d("RTCAudioManager", "setAudioDevice device:" + newAudioDevice);

		if (selectedDevice == newAudioDevice)
			return;

		switch (newAudioDevice) {
			case SPEAKERPHONE:
				setSpeakerphoneOn(true);
				break;
			case WIRED_HEADSET:
				// no break
			case BLUETOOTH_HEADSET:
				// no break
			case EARPIECE:
				setSpeakerphoneOn(false);
				break;
			case NONE:
				Log.d("RTCAudioManager", "setAudioDevice INVALID DEVICE");
				break;
		}

		// NONE is stored too, even though it changes nothing.
		selectedDevice = newAudioDevice;
	}

	/**
	 * Clearing the selection makes the next setAudioDevice call apply its device even if that
	 * device is the same as before.
	 */
	public void resetAudioDevice() {
		selectedDevice = AudioDevice.NONE;
	}

	/**
	 * setSpeakerphoneOn is called only when the value actually differs.
	 */
	public final void setSpeakerphoneOn(boolean on) {
		if (audioManager.isSpeakerphoneOn() != on)
			audioManager.setSpeakerphoneOn(on);
	}

}
