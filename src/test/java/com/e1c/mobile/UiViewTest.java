/*
 * Robolectric tests, drawn with native graphics, that drive views the way the engine does.
 * Engine.sync turns a property description into a doSync call, doSyncChildren builds the tree
 * under Engine.root, and Host.screenshot pictures the window so that px can read pixels in a
 * parent's coordinates. Each test calls Host.start first and lets the main looper run through
 * Host.idle before it reads pixels. Engine callbacks are read back from EngineLog by name, in the
 * order they were made.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import app.capture.listeners.ActionModeImpl;

import engine.Engine;
import engine.EngineLog;
import engine.Host;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiViewTest
{
	/** The pixel at (x, y) of a view's parent-space area, in a picture of the window. */
	static int px(Bitmap shot, View parent, float x, float y)
	{
		// getLocationInWindow gives the parent's top-left corner in the window, so x and y are
		// offsets from that corner; with the parent at (0, 24), the point (30, 60) reads window
		// pixel (30, 84).
		int[] at = new int[2];
		parent.getLocationInWindow(at);
		return shot.getPixel(at[0] + Math.round(x), at[1] + Math.round(y));
	}

	/** One display frame at the clock's time: the window is drawn (twice: Android draws a view whose animation may
	 * change bounds with the transformation of the frame before), laid out in between, and pictured. */
	static Bitmap frame() throws Exception
	{
		View decor = Host.screen.getWindow().getDecorView();
		// The decor's attach info carries the time that drawn animations are evaluated at; it is
		// set to the current clock so this frame shows the state at that time.
		ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		Host.screenshot(null);
		shadowOf(Looper.getMainLooper()).idle();
		return Host.screenshot(null);
	}

	/**
	 * The handle is what the view's native calls carry back to the engine, as the touch test shows
	 * with 41.
	 */
	static UIView view(long handle, String properties)
	{
		UIView v = (UIView) UIView.create(handle);
		Engine.sync(v, properties);
		return v;
	}

	/**
	 * Alpha is ignored and each colour channel may differ by at most 7, because blending 50% green
	 * over red gives about 127.5 per channel.
	 */
	static boolean near(int expected, int actual)
	{
		return Math.abs(Color.red(expected) - Color.red(actual)) < 8 && Math.abs(Color.green(expected) - Color.green(actual)) < 8
			&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 8;
	}

	@Test
	public void viewsShowWithTheBoundsColoursBorderRadiusAlphaRotationAndVisibilitySynced() throws Exception
	{
		Host.start();
		// a is 150 by 100 around (85, 60), so it covers x 10..160 and y 10..110 of the root; its
		// blue border covers x 10..16 at mid-height.
		UIView a = view(11, "bounds=0,0,150,100 position=85,60 bg=#FFFF0000 border=#FF0000FF,6 radius=16");
		// A child's position is in its parent's space: a's corner sits at root (10, 10), so half
		// is centred at root (130, 80).
		UIView half = view(12, "bounds=0,0,40,40 position=120,70 bg=#FF00FF00 alpha=0.5");
		// A 40 by 40 square turned 45 degrees becomes a diamond whose tips are about 28 px from
		// the centre, so its top tip lies near y 32.
		UIView turned = view(13, "bounds=0,0,40,40 position=250,60 bg=#FF0000FF rotation=45");
		UIView hidden = view(14, "bounds=0,0,40,40 position=250,150 bg=#FF000000");
		UIView off = view(15, "bounds=0,0,40,40 position=150,150 bg=#FF00FFFF enabled=false");
		// Visibility is set directly here, not through a sync description.
		hidden.setVisible(false);
		a.doSyncChildren(new IView[] {half});
		Engine.root.doSyncChildren(new IView[] {a, turned, hidden, off});
		Host.idle(20);
		Bitmap shot = Host.screenshot(null);
		View root = Engine.root;

		// x 30 is past the 6 px border at x 10..16, so it reads the red fill.
		assertEquals(Color.RED, px(shot, root, 30, 60));
		assertEquals(Color.BLUE, px(shot, root, 12, 60));
		// (11, 11) lies inside a's bounds but outside the 16 px corner arc, so the white root
		// shows.
		assertEquals(Color.WHITE, px(shot, root, 11, 11));
		// Half-transparent green over red.
		assertTrue(near(Color.rgb(128, 128, 0), px(shot, root, 130, 80)));
		// (250, 35) is 25 px above the centre, inside the diamond's top tip.
		assertEquals(Color.BLUE, px(shot, root, 250, 35));
		// (233, 43) is 17 px left and 17 px up from the centre. That is inside the unturned
		// square, but 34 px apart on the diagonal, so it falls outside the diamond.
		assertEquals(Color.WHITE, px(shot, root, 233, 43));
		assertEquals(Color.WHITE, px(shot, root, 250, 150));
		// A disabled view is still drawn; only its enabled state changes.
		assertEquals(Color.CYAN, px(shot, root, 150, 150));
		assertFalse(off.isEnabledRecursive());
		assertTrue(a.isEnabledRecursive());
	}

	@Test
	public void aViewTheEngineHidesIsNotDrawnUntilItShowsItAgain() throws Exception
	{
		Host.start();
		UIView v = view(16, "bounds=0,0,40,40 position=60,60 bg=#FF000000");
		Engine.root.doSyncChildren(new IView[] {v});
		// This sync changes only visibility; the bounds flag stays unset, so the view keeps its
		// first frame.
		Engine.sync(v, "visible=false");
		Host.idle(20);
		// The view is hidden as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, v.getVisibility());
		assertEquals(Color.WHITE, px(Host.screenshot(null), Engine.root, 60, 60));
		Engine.sync(v, "visible=true");
		Host.idle(20);
		assertEquals(Color.BLACK, px(Host.screenshot(null), Engine.root, 60, 60));
	}

	@Test
	public void everyKindOfViewTakesAlphaAndRotationFromTheSameArguments() throws Exception
	{
		Host.start();
		// One view of each kind takes the same description.
		IView[] views = {UIView.create(21), UIText.create(22), UiEditTest.field(23, ""), UIWeb.create(24), UIActivityIndicator.create(25)};
		for (IView v : views)
			Engine.sync(v, "bounds=0,0,80,40 position=60,100 alpha=0.5 rotation=30");
		Engine.root.doSyncChildren(views);
		Host.idle(20);
		for (IView v : views)
		{
			View view = (View) v;
			assertEquals(v.getClass().getSimpleName(), 0.5f, view.getAlpha(), 0);
			assertEquals(v.getClass().getSimpleName(), 30f, view.getRotation(), 0);
			assertEquals(v.getClass().getSimpleName(), 80, view.getWidth());
			// Placement is by translation: centre 60 minus half of width 80 puts the left edge at
			// 20.
			assertEquals(v.getClass().getSimpleName(), 20f, view.getTranslationX(), 0);
			assertSame(Engine.root, view.getParent());
		}
	}

	@Test
	public void childrenFollowTheEngineOrderMoveAndLeave()
	{
		Host.start();
		UIView a = view(31, "bounds=0,0,50,50 position=25,25");
		UIView b = view(32, "bounds=0,0,50,50 position=75,25");
		UIView root = Engine.root;
		root.doSyncChildren(new IView[] {a, b});
		// A new order moves existing children without re-adding them.
		root.doSyncChildren(new IView[] {b, a});
		assertSame(b, root.getChildAt(0));
		assertSame(a, root.getChildAt(1));
		// A null array leaves the children as they are.
		root.doSyncChildren(null);
		assertEquals(2, root.getChildCount());
		// A child left out of the array is removed.
		root.doSyncChildren(new IView[] {a});
		assertNull(b.getParent());
		a.doSyncChildren(new IView[] {b});
		assertSame(a, b.getParent());
		// Detaching takes a out of its parent and empties its children.
		a.detachNative();
		assertNull(a.getParent());
		assertEquals(0, a.getChildCount());
	}

	@Test
	public void aTouchReachesTheEngineWithItsPoints()
	{
		Host.start();
		UIView a = view(41, "bounds=0,0,100,100 position=60,60 bg=#FFFF0000");
		UIView off = view(42, "bounds=0,0,100,100 position=200,60 bg=#FF00FF00 enabled=false");
		Engine.root.doSyncChildren(new IView[] {a, off});
		Host.idle(20);
		int[] at = new int[2];
		Engine.root.getLocationInWindow(at);
		// the centre of a, at (60, 60) in the root
		MotionEvent down = MotionEvent.obtain(100, 120, MotionEvent.ACTION_DOWN, at[0] + 60, at[1] + 60, 0);
		Host.screen.dispatchTouchEvent(down);
		List<EngineLog.Call> calls = EngineLog.calls("UIView.NativeOnTouchEvent");
		assertEquals(1, calls.size());
		Object[] args = calls.get(0).args;
		assertEquals(41L, args[0]);
		assertEquals(MotionEvent.ACTION_DOWN, args[1]);
		assertEquals(120L, args[2]);
		assertEquals(1, args[4]);
		assertEquals(60f, ((float[]) args[6])[0], 0);
		assertEquals(60f, ((float[]) args[7])[0], 0);

		// The up event goes to a as well.
		Host.screen.dispatchTouchEvent(MotionEvent.obtain(100, 130, MotionEvent.ACTION_UP, at[0] + 60, at[1] + 60, 0));
		// Root (200, 40) is inside the disabled view, which covers x 150..250. The call carries
		// handle 1, which is the root's, so the disabled view does not take the touch.
		Host.screen.dispatchTouchEvent(MotionEvent.obtain(200, 200, MotionEvent.ACTION_DOWN, at[0] + 200, at[1] + 40, 0));
		calls = EngineLog.calls("UIView.NativeOnTouchEvent");
		assertEquals(3, calls.size());
		assertEquals(MotionEvent.ACTION_UP, calls.get(1).args[1]);
		assertEquals(1L, calls.get(2).args[0]);
	}

	@Test
	public void aContextMenuPickReachesTheEngineAndACloseWithoutOneSendsMinusOne()
	{
		App app = Host.start();
		UIView a = view(51, "bounds=0,0,100,100 position=60,60 bg=#FFFF0000");
		UIView b = view(52, "bounds=0,0,100,100 position=200,60 bg=#FF00FF00");
		Engine.root.doSyncChildren(new IView[] {a, b});
		Host.idle(20);

		// Labels and ids pair by index. The last array is left, top, right and bottom in a's
		// space, which the menu shifts by a's screen position, as the Rect below is built.
		a.showContextMenu(new String[] {"Open", "Delete"}, new int[] {5, 9}, new int[] {10, 20, 60, 40});
		ActionModeImpl mode = app.actionMode;
		assertEquals(2, mode.menu.size());
		int[] at = new int[2];
		a.getLocationOnScreen(at);
		assertEquals(new Rect(at[0] + 10, at[1] + 20, at[0] + 60, at[1] + 40), mode.decorHelper.contentRect);
		assertTrue(mode.decorHelper.toolbar.isShowing());
		Button delete = (Button) mode.decorHelper.itemsView.getChildAt(1);
		assertEquals("Delete", delete.getText().toString());
		// Delete is paired with id 9, so the pick sends 9.
		delete.performClick();
		List<EngineLog.Call> picks = EngineLog.calls("UIView.NativeActionItemClicked");
		assertEquals(1, picks.size());
		assertArrayEquals(new Object[] {51L, 9}, picks.get(0).args);
		assertNull(app.actionMode);
		assertFalse(mode.decorHelper.toolbar.isShowing());

		// A null area is accepted.
		a.showContextMenu(new String[] {"Open"}, new int[] {5}, null);
		// Closing the menu without a pick sends -1.
		App.hideContextMenu();
		a.showContextMenu(new String[] {"Open"}, new int[] {5}, null);
		b.getLocationInWindow(at);
		// A touch on b, outside the menu, closes the menu and also sends -1.
		Host.screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 50, at[1] + 50, 0));
		picks = EngineLog.calls("UIView.NativeActionItemClicked");
		assertEquals(3, picks.size());
		assertArrayEquals(new Object[] {51L, -1}, picks.get(1).args);
		assertArrayEquals(new Object[] {51L, -1}, picks.get(2).args);
		assertNull(app.actionMode);
	}
}
