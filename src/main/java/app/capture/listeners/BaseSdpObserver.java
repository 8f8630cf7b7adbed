/*
 * Implements every SdpObserver callback by logging under the RTCSdpObserver tag: successes at
 * debug level, and creation or set failures, with their error text, at error level.
 */
package app.capture.listeners;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Session description observer that only logs the results.
 */
public class BaseSdpObserver implements SdpObserver {

	private static final String TAG = "RTCSdpObserver";

	@Override
	public void onCreateSuccess(SessionDescription sessionDescription) {
		Log.d(TAG, "onCreateSuccess " + sessionDescription.type);
	}

	@Override
	public void onSetSuccess() {
		Log.d(TAG, "onSetSuccess");
	}

	@Override
	public void onCreateFailure(String error) {
		Log.e(TAG, "onCreateFailure " + error);
	}

	@Override
	public void onSetFailure(String error) {
		Log.e(TAG, "onSetFailure " + error);
	}
}
