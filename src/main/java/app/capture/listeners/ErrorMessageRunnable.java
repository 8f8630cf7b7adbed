package app.capture.listeners;

import android.app.Activity;
import android.content.Intent;

import com.e1c.mobile.ErrorActivity;
import com.e1c.mobile.Utils;

/**
 * Shows the error screen when the native runtime cannot start; the stack trace of the failure goes
 * in the "stack" extra (where the loader's failure was found, when it threw nothing).
 */
public class ErrorMessageRunnable implements Runnable {

	public final Activity activity;
	public final Throwable error;

	/**
	 * For a loader that reports failure by returning false: the error made here carries this
	 * constructor's call stack.
	 */
	public ErrorMessageRunnable(Activity activity) {
		this(activity, new UnsatisfiedLinkError("NativeLoadLibs returned false"));
	}

	public ErrorMessageRunnable(Activity activity, Throwable error) {
		this.activity = activity;
		this.error = error;
	}

	@Override
	public void run() {
		Intent intent = new Intent(activity, ErrorActivity.class);
		// The whole trace goes as text, not as the Throwable.
		intent.putExtra("stack", Utils.getStackTraceString(error));
		activity.startActivity(intent);
	}
}
