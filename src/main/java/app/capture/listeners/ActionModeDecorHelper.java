/*
 * Builds and places the floating toolbar of an action mode. show rebuilds one Button per visible
 * item of menu, routes its click to itemClickListener, measures the row and places the PopupWindow
 * next to contentRect; hide dismisses it. The constructor hooks a listener to the window's decor
 * view. Each layout change then makes the app's current action mode recompute its content rect,
 * and that recomputation shows or hides the toolbar.
 */
package app.capture.listeners;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.e1c.mobile.App;

/**
 * The floating toolbar of an action mode: a popup row with a button per visible menu item, placed
 * above the content rect (below it when there is no room above). A layout change of the window
 * places it again.
 */
public class ActionModeDecorHelper {

	public final App app;
	public final Window window;
	public final View parent;
	public final PopupWindow toolbar;
	public final LinearLayout itemsView;
	/**
	 * Filled in screen coordinates by ActionModeImpl.invalidateContentRect before that method
	 * leads to show.
	 */
	public final Rect contentRect = new Rect();
	public Menu menu;
	public MenuItem.OnMenuItemClickListener itemClickListener;
	public final View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom,
			int oldLeft, int oldTop, int oldRight, int oldBottom) {
			if (app.actionMode != null)
				app.actionMode.invalidateContentRect();
		}
	};

	public ActionModeDecorHelper(App app, Window window, View parent) {
		this.app = app;
		this.window = window;
		this.parent = parent;
		itemsView = new LinearLayout(app);
		itemsView.setOrientation(LinearLayout.HORIZONTAL);
		toolbar = new PopupWindow(itemsView, ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		window.getDecorView().addOnLayoutChangeListener(layoutChangeListener);
	}

	public void show() {
		itemsView.removeAllViews();
		// A null menu makes no buttons, so the toolbar is hidden.
		for (int i = 0; menu != null && i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (!item.isVisible())
				continue;
			Button button = new Button(app);
			button.setText(item.getTitle());
			button.setEnabled(item.isEnabled());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The captured final item is the one passed to itemClickListener, which must
					// be set before the user can click.
					itemClickListener.onMenuItemClick(item);
				}
			});
			itemsView.addView(button);
		}
		// With only hidden items or an empty menu there is nothing to show, so the popup is
		// dismissed instead of showing an empty row.
		if (itemsView.getChildCount() == 0) {
			hide();
			return;
		}

		// UNSPECIFIED used as a whole spec means size 0 with no constraint, so the row reports its
		// natural width and height.
		itemsView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// For example, with contentRect.top 40 and a row 120 high, y would be -80, so the toolbar
		// goes at contentRect.bottom instead.
		int y = contentRect.top - itemsView.getMeasuredHeight();
		if (y < 0)
			y = contentRect.bottom;
		// -1 for width and height keeps the popup's current size, and only moves an already shown
		// toolbar.
		if (toolbar.isShowing())
			toolbar.update(contentRect.left, y, -1, -1);
		else
			toolbar.showAtLocation(parent, Gravity.NO_GRAVITY, contentRect.left, y);
	}

	public void hide() {
		toolbar.dismiss();
	}
}
