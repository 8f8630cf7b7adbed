/*
 * Animates a panel container's height from fromHeight to toHeight, keeping its width. For
 * bottom-aligned panels it moves the container so its bottom stays at startY, then updates the
 * panel bounds.
 */
package app.capture.listeners;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation {
	public final PanelLayout.Panel panel;
	public final int toHeight;
	public final int fromHeight;
	public final float startY;

	public HeightAnimation(PanelLayout.Panel panel, int toHeight, int fromHeight, float startY) {
		super();
		this.panel = panel;
		this.toHeight = toHeight;
		this.fromHeight = fromHeight;
		this.startY = startY;
	}

	@Override
	public void applyTransformation(float interpolatedTime, Transformation t) {
		// Example: from 100 to 300 at interpolatedTime 0.25 gives 150. The int cast truncates
		// fractional pixels.
		int height = fromHeight
				+ (int) (interpolatedTime * (toHeight - fromHeight));
		View view = panel.container;
		int width = view.getLayoutParams().width;
		PanelLayout.Panel.resize(view, width, height);

		if (panel.alignBottom) {
			// Placing the top at startY minus the height keeps the bottom edge fixed while the
			// panel grows or shrinks.
			panel.container.setY(startY - panel.container.getHeight());
			PanelLayout.Panel.updateBounds(panel);
		}
	}
}
