/*
 * Handles Bluetooth headset broadcasts registered by AudioRouter.start. It updates the shared
 * RtcBluetoothManager and then asks its router to choose a device again. Connection events reset
 * the SCO attempt count or tear the headset down. Audio events mark SCO as connected, or stop it
 * when it drops.
 */
package app.capture.listeners;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BluetoothHeadsetReceiver extends BroadcastReceiver {

	public final RtcBluetoothManager manager;

	public BluetoothHeadsetReceiver(RtcBluetoothManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// A broadcast with no action is ignored.
		if (action == null)
			return;

		String msg;

		switch (action) {
			case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
				int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,
						BluetoothProfile.STATE_DISCONNECTED);
				int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE,
						BluetoothProfile.STATE_DISCONNECTED);

				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A new connection resets the attempt count, so updateAudioDevice may start SCO
				// again, up to the limit of two attempts.
				if (state == BluetoothProfile.STATE_CONNECTED) {
					manager.scoConnectionAttempts = 0;
					manager.audioRouter.updateAudioDevice();
				} else if (state == BluetoothProfile.STATE_DISCONNECTED) {
					manager.handleHeadsetDisconnected();
					manager.audioRouter.updateAudioDevice();
				}
				// The log line is built for every connection state, including intermediate ones
				// such as connecting, which cause no re-routing.
				msg = "ACTION_HEADSET name:" + device.getName()
						+ ", state: " + state + ", prevState:" + prevState;
				break;
			case BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED:
				int scoState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE,
						BluetoothHeadset.STATE_AUDIO_DISCONNECTED);

				switch (scoState) {
					case BluetoothHeadset.STATE_AUDIO_CONNECTED:
						// CONNECTED is accepted only while this code is waiting for SCO. Otherwise
						// it is dropped without logging.
						if (manager.state != RtcBluetoothManager.State.SCO_CONNECTING)
							return;

						Log.d("RTCBluetoothManager", "bluetooth audio is CONNECTED");
						manager.scoConnectionAttempts = 0;
						// The state is set before re-routing, so updateAudioDevice picks
						// BLUETOOTH_HEADSET.
						manager.state = RtcBluetoothManager.State.SCO_CONNECTED;
						manager.audioRouter.updateAudioDevice();
						return;
					case BluetoothHeadset.STATE_AUDIO_CONNECTING:
						msg = "bluetooth audio is CONNECTING NOW";
						break;
					case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
						// SCO is stopped first, so that the idle-state check in updateAudioDevice
						// picks the headset state again.
						Log.d("RTCBluetoothManager", "bluetooth audio is DISCONNECTED");
						manager.stopScoAudio();
						manager.audioRouter.updateAudioDevice();
						return;
					// Other SCO states are ignored and not logged.
					default:
						return;
				}
				break;
			default:
				return;
		}

		Log.d("RTCBluetoothManager", msg);
	}
}
