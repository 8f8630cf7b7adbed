package app.capture.listeners;

import android.view.ViewConfiguration;

/**
 * Keeps a decaying running total of movement per axis; a reversal of direction restarts that
 * axis's total.
 */
public class FlingTracker {

	public long lastXTime;
	public long lastYTime;
	public long lastTime;
	public float velocityX;
	public float velocityY;
	public boolean started;
	public int minFlingVelocity;
	public int maxFlingVelocity;

	public FlingTracker(ViewConfiguration configuration) {
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	public void reset(long time) {
		lastTime = time;
		lastYTime = time;
		lastXTime = time;
		velocityX = 0f;
		velocityY = 0f;
		started = true;
	}

	public void addMovement(long time, float diffX, float diffY) {
		// The first movement after construction resets state, so velocities start at zero.
		if (!started) {
			reset(time);
		} else if (time != lastTime) {
			// When time advances, each stored time moves halfway toward the latest and each total
			// is halved, so older movement fades by half per new timestamp.
			lastXTime = (lastXTime + lastTime) / 2;
			velocityX /= 2;
			lastYTime = (lastTime + lastYTime) / 2;
			velocityY /= 2;
		}

		// A sign change replaces the total with the new delta instead of adding to it; a zero
		// delta never counts as a reversal.
		if (velocityX < 0 && diffX > 0 || velocityX > 0 && diffX < 0) {
			velocityX = diffX;
			lastXTime = lastTime;
		} else {
			velocityX += diffX;
		}

		if (velocityY < 0 && diffY > 0 || velocityY > 0 && diffY < 0) {
			velocityY = diffY;
			lastYTime = lastTime;
		} else {
			velocityY += diffY;
		}

		lastTime = time;
	}

}
