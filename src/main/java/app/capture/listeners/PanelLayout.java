package app.capture.listeners;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Panels placed over the screen; each panel's container is sized through its layout params.
 */
public class PanelLayout {

	public static class Panel {

		public View container;
		public boolean alignBottom;
		public Rect bounds = new Rect();

		/**
		 * Goes through setLayoutParams so a new layout is requested; the view must already have
		 * layout params.
		 */
		public static void resize(View view, int width, int height) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.width = width;
			params.height = height;
			view.setLayoutParams(params);
		}

		/**
		 * Records where the container is now drawn, its position included.
		 */
		public static void updateBounds(Panel panel) {
			View view = panel.container;
			// getX and getY include translation, so the bounds follow a moved panel; rounded to
			// whole pixels.
			int left = Math.round(view.getX());
			int top = Math.round(view.getY());
			panel.bounds.set(left, top, left + view.getWidth(), top + view.getHeight());
		}
	}
}
