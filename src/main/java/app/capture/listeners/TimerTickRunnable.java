package app.capture.listeners;

import com.e1c.mobile.CaptureActivity;
import com.kl1c.mobil.sklad.R;

/**
 * One tick of the recording timer on the UI thread: the microphone icon blinks on and off.
 */
public class TimerTickRunnable implements Runnable {

	public final CaptureActivity activity;
	public final boolean on;

	public TimerTickRunnable(CaptureActivity activity, boolean on) {
		this.activity = activity;
		this.on = on;
	}

	@Override
	public void run() {
		// The icon depends only on the flag fixed at construction, so blinking needs ticks posted
		// with alternating values.
		activity.micIcon.setImageResource(on ? R.drawable.microphone_on : R.drawable.microphone_off);
	}
}
