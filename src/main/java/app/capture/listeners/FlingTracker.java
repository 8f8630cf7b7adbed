/*
 * Estimates fling motion per axis from a stream of movement deltas, keeping a decaying distance
 * and a start time for each axis. Each new timestamp halves the older distance and pulls the start
 * time toward the last event. A reversal of direction restarts that axis. The minimum and maximum
 * fling velocities are stored for callers.
 */
package app.capture.listeners;

import android.view.ViewConfiguration;

public class FlingTracker {

	public long startTimeX;
	public long startTimeY;
	public long lastTime;
	public float distanceX;
	public float distanceY;
	public boolean active;
	public int minVelocity;
	public int maxVelocity;

	public FlingTracker(ViewConfiguration configuration) {
		minVelocity = configuration.getScaledMinimumFlingVelocity();
		maxVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	/**
	 * Resets both axes to zero distance, starting at the given time.
	 */
	public void start(long time) {
		lastTime = time;
		startTimeY = time;
		startTimeX = time;
		distanceX = 0f;
		distanceY = 0f;
		active = true;
	}

	public void addMovement(long time, float diffX, float diffY) {
		// The first movement after construction resets state, so the totals start at zero.
		if (!active) {
			start(time);
		} else if (time != lastTime) {
			startTimeX = (startTimeX + lastTime) / 2;
			distanceX /= 2;
			startTimeY = (lastTime + startTimeY) / 2;
			distanceY /= 2;
		}

		// When the sign flips, the distance is replaced by the new delta and timing restarts at
		// the previous event. A zero distance or zero delta just adds.
		if (distanceX < 0 && diffX > 0 || distanceX > 0 && diffX < 0) {
			distanceX = diffX;
			startTimeX = lastTime;
		} else {
			distanceX += diffX;
		}

		if (distanceY < 0 && diffY > 0 || distanceY > 0 && diffY < 0) {
			distanceY = diffY;
			startTimeY = lastTime;
		} else {
			distanceY += diffY;
		}

		lastTime = time;
	}

}
