package app.capture.listeners;

import android.view.MenuItem;

/**
 * Forwards a click on a toolbar item to the action mode's callback.
 */
public class ActionModeCallbackAdapter implements MenuItem.OnMenuItemClickListener {

	public final ActionModeImpl mode;

	public ActionModeCallbackAdapter(ActionModeImpl mode) {
		this.mode = mode;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// The callback's answer tells the menu whether the click was handled.
		return mode.callback.onActionItemClicked(mode, item);
	}
}
