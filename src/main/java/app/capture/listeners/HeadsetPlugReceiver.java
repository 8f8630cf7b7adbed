package app.capture.listeners;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows wired headset plugs ("state" 1 plugged, 0 unplugged) and re-routes the call audio.
 */
public class HeadsetPlugReceiver extends BroadcastReceiver {

	public final AudioRouter audioRouter;

	public HeadsetPlugReceiver(AudioRouter audioRouter) {
		this.audioRouter = audioRouter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing "state" extra counts as unplugged, and so does any value but 1; the flag is
		// set before re-routing reads it.
		audioRouter.wiredHeadsetOn = intent.getIntExtra("state", 0) == 1;
		audioRouter.updateAudioDevice();
	}
}
