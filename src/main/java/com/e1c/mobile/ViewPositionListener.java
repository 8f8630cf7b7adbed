/*
 * Runs before each draw of the view tree, reads the view's screen position and visible rectangle,
 * and compares them with the values saved on the action mode. Only on a change does it call
 * onLayoutChanged and store the new values.
 */
package com.e1c.mobile;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

import app.capture.listeners.ActionModeImpl;

import java.util.Arrays;

/**
 * Notifies the action mode whenever its view moves on screen or its visible area changes.
 */
public class ViewPositionListener implements ViewTreeObserver.OnPreDrawListener {

    public final ActionModeImpl actionMode;

    public ViewPositionListener (ActionModeImpl actionModeImpl) {
        this.actionMode = actionModeImpl;
    }

    @Override
    public boolean onPreDraw() {
        actionMode.view.getLocationOnScreen(actionMode.viewLocation);
        actionMode.view.getRootView().getLocationOnScreen(actionMode.rootLocation);
        actionMode.view.getGlobalVisibleRect(actionMode.visibleRect);
        // The visible rect is relative to the root view; adding the root's screen offset puts it
        // in screen coordinates like viewLocation, e.g. root at y 50 turns top 100 into 150.
        actionMode.visibleRect.offset(actionMode.rootLocation[0], actionMode.rootLocation[1]);

        if (!Arrays.equals(actionMode.viewLocation, actionMode.lastLocation) || !actionMode.visibleRect.equals(actionMode.lastRect)) {
            actionMode.onLayoutChanged();

            actionMode.lastLocation[0] = actionMode.viewLocation[0];
            actionMode.lastLocation[1] = actionMode.viewLocation[1];
            actionMode.lastRect.set(actionMode.visibleRect);
        }

        // Returning true lets the draw go ahead.
        return true;
    }
}
