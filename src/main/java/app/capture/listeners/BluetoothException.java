package app.capture.listeners;

/**
 * A Bluetooth failure with its code: 1 no usable adapter or no permission, 2 search already running, 3 link
 * failure.
 */
public class BluetoothException extends Exception {

	/**
	 * Set once at construction; the message goes to Exception.
	 */
	public final int code;

	public BluetoothException(String message, int code) {
		super(message);
		this.code = code;
	}
}
