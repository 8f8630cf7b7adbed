package app.capture.listeners;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import com.e1c.mobile.App;

/**
 * A floating action mode: its menu is shown by the decor helper's toolbar above the content rect
 * that the callback reports for the anchor view.
 */
public class ActionModeImpl extends ActionMode {

	/**
	 * Shows the toolbar only while the mode is active, the window has focus, the content is on
	 * screen and no one asked to hide it.
	 */
	public static class VisibilityHelper {

		public final ActionModeDecorHelper helper;
		public boolean hideRequested;
		public boolean moving;
		public boolean outOfBounds;
		public boolean windowFocused;
		public boolean active;

		public VisibilityHelper(ActionModeDecorHelper helper) {
			this.helper = helper;
		}

		/**
		 * A flag change takes effect only with the next call to update.
		 */
		public void update() {
			if (active && windowFocused && !hideRequested && !moving && !outOfBounds)
				helper.show();
			else
				helper.hide();
		}
	}

	public final App app;
	public final App.ActionModeCallback callback;
	public final View view;
	public final Menu menu;
	public ActionModeDecorHelper decorHelper;
	public VisibilityHelper visibilityHelper;
	public final int[] viewLocation = new int[2];
	public final int[] rootLocation = new int[2];
	public final int[] lastLocation = new int[2];
	public final Rect visibleRect = new Rect();
	public final Rect lastRect = new Rect();
	public CharSequence title;
	public CharSequence subtitle;
	public View customView;
	public boolean finished;

	public ActionModeImpl(App app, App.ActionModeCallback callback, View view) {
		this.app = app;
		this.callback = callback;
		this.view = view;
		// A PopupMenu supplies an empty Menu for the callback to fill.
		menu = new PopupMenu(app, view).getMenu();
	}

	@Override
	public void finish() {
		// Repeated calls return early, so onDestroyActionMode runs once.
		if (finished)
			return;
		finished = true;
		if (visibilityHelper != null)
			visibilityHelper.active = false;
		callback.onDestroyActionMode(this);
	}

	@Override
	public void invalidate() {
		// The callback may change the items, so the rect and toolbar are refreshed after it.
		callback.onPrepareActionMode(this, menu);
		invalidateContentRect();
	}

	/**
	 * Asks the callback for the content rect, moves it to screen coordinates and places the
	 * toolbar there; content outside the view's visible part hides the toolbar.
	 */
	@Override
	public void invalidateContentRect() {
		// Nothing is placed without a decor helper; visibilityHelper must be set whenever
		// decorHelper is.
		if (decorHelper == null)
			return;
		// The rect is filled in place, so the helper's show reads the new position.
		Rect rect = decorHelper.contentRect;
		callback.getContentRect(this, view, rect);
		view.getLocationOnScreen(viewLocation);
		// The callback's rect is relative to the view: a rect at (10, 20) in a view at screen
		// (100, 300) becomes (110, 320).
		rect.offset(viewLocation[0], viewLocation[1]);

		Rect visible = new Rect();
		view.getGlobalVisibleRect(visible);
		view.getRootView().getLocationOnScreen(rootLocation);
		// The global visible rect is relative to the root view, so it is moved by the root's
		// screen position to compare in screen coordinates.
		visible.offset(rootLocation[0], rootLocation[1]);
		// a caret's rect has no width: rects that only touch the visible area count as inside
		visibilityHelper.outOfBounds = rect.left > visible.right || rect.right < visible.left
				|| rect.top > visible.bottom || rect.bottom < visible.top;
		visibilityHelper.update();
	}

	public void onLayoutChanged() {
		invalidateContentRect();
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
	}

	@Override
	public void setTitle(int resId) {
		title = app.getString(resId);
	}

	@Override
	public void setSubtitle(CharSequence subtitle) {
		this.subtitle = subtitle;
	}

	@Override
	public void setSubtitle(int resId) {
		subtitle = app.getString(resId);
	}

	@Override
	public void setCustomView(View view) {
		customView = view;
	}

	@Override
	public Menu getMenu() {
		return menu;
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	@Override
	public CharSequence getSubtitle() {
		return subtitle;
	}

	@Override
	public View getCustomView() {
		return customView;
	}

	@Override
	public MenuInflater getMenuInflater() {
		// A new inflater is created on each call.
		return new MenuInflater(app);
	}
}
