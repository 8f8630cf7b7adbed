/*
 * Tracks a call's Bluetooth headset through the State values. The profile listener fills in or
 * clears the headset proxy, stopScoAudio tears down an SCO link, and the timeout runnable settles
 * a pending one. The listener and timeout paths end in AudioRouter.updateAudioDevice. The
 * main-thread handler only schedules the timeout check.
 */
package app.capture.listeners;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * State of the Bluetooth headset and its SCO audio link for a call; AudioRouter drives it.
 */
public class RtcBluetoothManager {

	public enum State {
		NONE, HEADSET_UNAVAILABLE, HEADSET_AVAILABLE, SCO_CONNECTING, SCO_CONNECTED, SCO_DISCONNECTING
	}

	public final AudioRouter audioRouter;
	public final AudioManager audioManager;
	public State state = State.NONE;
	public BluetoothAdapter adapter;
	public BluetoothHeadset headset;
	public BroadcastReceiver receiver;
	/**
	 * Reset to 0 once a link is confirmed.
	 */
	public int scoConnectionAttempts;
	public final Handler handler = new Handler(Looper.getMainLooper());

	public final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if (profile != BluetoothProfile.HEADSET)
				return;
			headset = (BluetoothHeadset) proxy;
			audioRouter.updateAudioDevice();
		}

		@Override
		public void onServiceDisconnected(int profile) {
			// Ignored while the state is NONE. Any SCO link is stopped before the state is
			// overwritten, because stopScoAudio acts only on the SCO states.
			if (profile != BluetoothProfile.HEADSET || state == State.NONE)
				return;
			stopScoAudio();
			headset = null;
			state = State.HEADSET_UNAVAILABLE;
			audioRouter.updateAudioDevice();
		}
	};

	// Runs 4000 ms after an SCO start: the link is up by then or the start is given up.
	public final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (state != State.SCO_CONNECTING || headset == null)
				return;
			List<BluetoothDevice> devices = headset.getConnectedDevices();
			// Only the first connected device is checked for an audio link.
			if (!devices.isEmpty() && headset.isAudioConnected(devices.get(0))) {
				Log.d("RTCBluetoothManager", "SCO connected with " + devices.get(0).getAddress());
				state = State.SCO_CONNECTED;
				scoConnectionAttempts = 0;
			} else {
				Log.w("RTCBluetoothManager", "SCO connection timed out");
				stopScoAudio();
			}
			audioRouter.updateAudioDevice();
		}
	};

	public RtcBluetoothManager(AudioRouter audioRouter) {
		this.audioRouter = audioRouter;
		audioManager = audioRouter.audioManager;
	}

	public void stopScoAudio() {
		// Does nothing unless a link is starting or up. The pending timeout is cancelled first, so
		// it cannot act later on the stopped link. The state ends at SCO_DISCONNECTING, not at
		// HEADSET_AVAILABLE.
		if (state != State.SCO_CONNECTING && state != State.SCO_CONNECTED)
			return;
		handler.removeCallbacks(timeoutRunnable);
		audioManager.stopBluetoothSco();
		audioManager.setBluetoothScoOn(false);
		state = State.SCO_DISCONNECTING;
	}

	public void handleHeadsetDisconnected() {
		stopScoAudio();
		// Set after stopScoAudio, which would otherwise find no link to stop.
		state = State.HEADSET_UNAVAILABLE;
	}
}
