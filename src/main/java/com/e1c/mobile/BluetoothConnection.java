/*
 * Gives the engine Bluetooth search and a serial link through static state. The shared
 * discoveryReceiver turns each found-device broadcast into a native call under
 * BluetoothScanner.searchToken. When discovery finishes, it clears searchRunning, unregisters
 * itself from App.sActivity and reports the end. connect opens an RFCOMM socket with the Serial
 * Port Profile UUID and stores a StreamConnection wrapper in BluetoothScanner.connection. Failures
 * become BluetoothException, with code 1 for a missing adapter or permission and code 3 for I/O
 * errors or a bad address.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;

import app.capture.listeners.BluetoothException;
import app.capture.listeners.BluetoothScanner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The engine's Bluetooth entry: device search (results go to the engine under the search token)
 * and a serial (RFCOMM) link to one device.
 */
public class BluetoothConnection {

	// Serial Port Profile
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// The device's adapter, taken at each search or connect (null without Bluetooth)
	public static BluetoothAdapter adapter;
	public static boolean searchRunning;

	public static final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				NativeOnDeviceFound(BluetoothScanner.searchToken, device.getName(), device.getAddress());
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				searchRunning = false;
				// Because the receiver unregisters itself here, it has to be registered again on
				// App.sActivity before a later search can report anything.
				App.sActivity.unregisterReceiver(this);
				NativeOnSearchFinished(BluetoothScanner.searchToken);
			}
		}
	};

	public static native void NativeOnDeviceFound(long searchToken, String name, String address);

	public static native void NativeOnSearchFinished(long searchToken);

	// Asks the user to turn Bluetooth on and waits for the answer (request code 3000)
	public static void enableAdapter() {
		App.startIntent(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), true, 3000);
	}

	@Keep
	public static void startSearch(long searchToken) throws BluetoothException {
		adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothScanner.startSearch(searchToken);
	}

	/**
	 * Opens the serial link to the device and makes it BluetoothScanner.connection.
	 */
	@Keep
	public static BluetoothScanner.StreamConnection connect(String address) throws BluetoothException {
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			throw new BluetoothException("BluetoothAdapter is null", 1);
		final BluetoothSocket socket;
		try {
			// getRemoteDevice throws IllegalArgumentException for a malformed address, which the
			// catch below reports as code 3, the same as an I/O failure.
			socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID);
			// A running discovery slows down connecting, so it is cancelled first; this also ends
			// any search started by startSearch, which then sends its discovery-finished
			// broadcast.
			adapter.cancelDiscovery();
			// connect blocks until the link is up or fails, so this method must not be called on
			// the UI thread.
			socket.connect();
		} catch (IOException | IllegalArgumentException e) {
			throw new BluetoothException(e.toString(), 3);
		} catch (SecurityException e) {
			throw new BluetoothException("Need BLUETOOTH permission", 1);
		}
		// The wrapper captures the connected socket: both stream getters and close map IOException
		// to code 3, and isConnected reads the socket directly.
		BluetoothScanner.connection = new BluetoothScanner.StreamConnection() {
			@Override
			public OutputStream getOutputStream() throws BluetoothException {
				try {
					return socket.getOutputStream();
				} catch (IOException e) {
					throw new BluetoothException(e.toString(), 3);
				}
			}

			@Override
			public void close() throws BluetoothException {
				try {
					socket.close();
				} catch (IOException e) {
					throw new BluetoothException(e.toString(), 3);
				}
			}

			@Override
			public boolean isConnected() {
				return socket.isConnected();
			}

			@Override
			public InputStream getInputStream() throws BluetoothException {
				try {
					return socket.getInputStream();
				} catch (IOException e) {
					throw new BluetoothException(e.toString(), 3);
				}
			}
		};
		return BluetoothScanner.connection;
	}
}
