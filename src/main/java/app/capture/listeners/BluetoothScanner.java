/*
 * Starts Bluetooth device discovery on behalf of a caller identified by a numeric handle. It uses
 * the adapter, search flag and discovery receiver held in BluetoothConnection. Found devices and
 * the finish event go to that receiver, which is registered here. The file also declares the
 * stream interface that Bluetooth connections expose.
 */
package app.capture.listeners;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;

import com.e1c.mobile.App;
import com.e1c.mobile.BluetoothConnection;

import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothScanner {

	public static StreamConnection connection;
	/**
	 * Holds the handle from the latest startSearch call, including zero.
	 */
	public static long searchToken;

	// A zero handle is only stored; any other handle starts device discovery.
	public static void startSearch(long callbackHandler) throws BluetoothException {
		// The handle is stored before any check, so even a call that throws replaces the previous
		// token.
		searchToken = callbackHandler;

		if (callbackHandler != 0) {
			// Error code 1 covers a missing adapter, an adapter still disabled, and a missing
			// permission; code 2 means a search is already running.
			if (BluetoothConnection.adapter == null) {
				throw new BluetoothException("BluetoothAdapter is null", 1);
			} else if (BluetoothConnection.searchRunning) {
				throw new BluetoothException("Search already running", 2);
			} else {
				boolean registered = false;
				try {
					// After the enable attempt the adapter is checked again. If it is still
					// disabled, the call fails with code 1.
					if (!BluetoothConnection.adapter.isEnabled())
						BluetoothConnection.enableAdapter();

					if (BluetoothConnection.adapter.isEnabled()) {
						BluetoothConnection.searchRunning = true;
						// Any discovery already in progress is cancelled so that a fresh one can
						// start.
						if (BluetoothConnection.adapter.isDiscovering())
							BluetoothConnection.adapter.cancelDiscovery();

						IntentFilter filter = new IntentFilter();
						filter.addAction(BluetoothDevice.ACTION_FOUND);
						filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
						App.sActivity.registerReceiver(BluetoothConnection.discoveryReceiver,
								filter);
						// This records whether the catch block must unregister the receiver.
						registered = true;

						BluetoothConnection.adapter.startDiscovery();
					} else {
						// This exception is not a SecurityException, so the catch block skips it;
						// searchRunning was never set on this path.
						throw new BluetoothException("BluetoothAdapter is null", 1);
					}

				} catch (SecurityException ex) {
					ex.printStackTrace();
					// The search did not start: its flag is cleared and its receiver removed.
					BluetoothConnection.searchRunning = false;
					if (registered)
						App.sActivity.unregisterReceiver(BluetoothConnection.discoveryReceiver);
					throw new BluetoothException("Need BLUETOOTH permission", 1);
				}
			}
		}
	}

	/**
	 * Each stream getter and close may fail with BluetoothException.
	 */
	public interface StreamConnection {
		OutputStream getOutputStream() throws BluetoothException;

		void close() throws BluetoothException;

		boolean isConnected();

		InputStream getInputStream() throws BluetoothException;
	}
}
