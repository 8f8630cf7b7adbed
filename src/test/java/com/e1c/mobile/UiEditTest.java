/*
 * Checks UIEdit against the engine: text and focus synced from it, typing filtered through
 * NativeOnFilter, keys, text the engine sets back, the input type and return key built from its
 * codes, a fling that takes the touch from it, and the context menu built from its items.
 * ShadowUIEdit scripts the engine's answers, and EngineLog records each native call.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;

import app.capture.listeners.ActionModeImpl;

import engine.Engine;
import engine.EngineLog;
import engine.Host;
import engine.ShadowUIEdit;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiEditTest
{
	static UIEdit field(long handle, String properties)
	{
		// Reaches the create factory by reflection, with its long handle parameter.
		UIEdit edit = ReflectionHelpers.callStaticMethod(UIEdit.class, "create", ReflectionHelpers.ClassParameter.from(long.class, handle));
		Engine.sync(edit, properties);
		return edit;
	}

	/** doEditSync with the engine's "unchanged" for everything but the text, focus, single-line mode and the codes. */
	static void editSync(UIEdit edit, String text, boolean focus, boolean singleLine, int maxLen, int capitalization,
		int autoCorrect, int inputClass, int returnKey)
	{
		// A positive maxLen turns the length limit on.
		edit.doEditSync(true, Color.BLACK, text, null, 0, false, 0, false, 0, 0, maxLen > 0, maxLen, focus, true, true,
			singleLine, false, false, null, false, false, false, false, capitalization, autoCorrect, -1, inputClass, returnKey);
	}

	@Test
	public void engineTextShowsAndTypingFocusAndKeysReachTheEngine() throws Exception
	{
		Host.start();
		UIEdit edit = field(21, "bounds=0,0,200,50 position=110,40 bg=#FFEEEEFF");
		UIEdit other = field(22, "bounds=0,0,200,50 position=110,100 bg=#FFEEFFEE");
		Engine.root.doSyncChildren(new IView[] {edit, other});
		editSync(edit, "Hello", true, false, 10, -1, -1, -1, -1);
		Host.idle(20);
		assertEquals("Hello", edit.getText().toString());
		assertTrue(edit.isFocused());
		EngineLog.Call focus = EngineLog.calls("UIEdit.NativeOnFocusChanged").get(0);
		assertArrayEquals(new Object[] {21L, true}, focus.args);
		// Text set by the engine is not reported back as a change.
		assertTrue(EngineLog.calls("UIEdit.NativeOnTextChanged").isEmpty());
		Bitmap shot = Host.screenshot(null);
		int dark = 0;
		// Counts dark pixels in the left 100x50 to show the text was drawn.
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 50; y++)
				if (Color.red(UiViewTest.px(shot, edit, x, y)) < 100)
					dark++;
		assertTrue(dark > 30);

		ShadowUIEdit.refuse(21, "#");
		edit.setSelection(5);
		InputConnection input = edit.onCreateInputConnection(new EditorInfo());
		// The engine refuses "#", so it is filtered out at 5,5 and dropped.
		input.commitText("#", 1);
		// The limit of 10 cuts " world" to " worl": 5 letters of Hello plus 5 more.
		input.commitText(" world", 1);
		assertEquals("Hello worl", edit.getText().toString());
		List<EngineLog.Call> filtered = EngineLog.calls("UIEdit.NativeOnFilter");
		assertArrayEquals(new Object[] {21L, "#", 5, 5}, filtered.get(0).args);
		assertArrayEquals(new Object[] {21L, " worl", 5, 5}, filtered.get(1).args);
		assertArrayEquals(new Object[] {21L, " worl", 5, 0}, EngineLog.calls("UIEdit.NativeOnTextChanged").get(0).args);

		edit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// The Enter key reaches the engine only after the host idles.
		Host.idle(0);
		assertArrayEquals(new Object[] {21L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0},
			EngineLog.calls("UIEdit.NativeOnKeyPressed").get(0).args);

		editSync(other, null, true, false, 0, -1, -1, -1, -1);
		List<EngineLog.Call> focuses = EngineLog.calls("UIEdit.NativeOnFocusChanged");
		// Focusing the other field reports the loss on 21 before the gain on 22.
		assertArrayEquals(new Object[] {21L, false}, focuses.get(1).args);
		assertArrayEquals(new Object[] {22L, true}, focuses.get(2).args);

		EngineLog.clear();
		// setText applies only on a later pass of the UI loop, and of two calls only the last
		// shows.
		edit.setText("Set later", 4, 9);
		edit.setText("Set by the engine", 4, 6);
		assertEquals("Hello worl", edit.getText().toString());
		Host.idle(20);
		assertEquals("Set by the engine", edit.getText().toString());
		assertTrue(EngineLog.calls("UIEdit.NativeOnTextChanged").isEmpty());
		Object[] posted = EngineLog.calls("UIEdit.NativePostChanges").get(0).args;
		// The engine gets the selection 4 to 6 back through NativePostChanges, and no text-change
		// call.
		assertEquals(4, posted[3]);
		assertEquals(6, posted[4]);
	}

	@Test
	public void theEngineModesMakeTheInputTypeAndReturnKey()
	{
		Host.start();
		UIEdit edit = field(23, "bounds=0,0,200,50 position=110,40");
		Engine.root.doSyncChildren(new IView[] {edit});
		// Capitalisation 1, class 3 and return key 1 give an email field with capital words,
		// auto-correct and Go.
		editSync(edit, "", false, false, 0, 1, -1, 3, 1);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_WORDS
			| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT, edit.getInputType());
		assertEquals(EditorInfo.IME_ACTION_GO, edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		// Capitalisation 3, auto-correct 1, class 2 and return key 7 give a URI field in capitals
		// with no suggestions and Next.
		editSync(edit, null, false, true, 0, 3, 1, 2, 7);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
			| InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, edit.getInputType());
		assertEquals(EditorInfo.IME_ACTION_NEXT, edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		// Class 5 with return key 6 gives a decimal number field and Done; only the class and flag
		// bits are compared.
		editSync(edit, null, false, false, 0, 2, -1, 5, 6);
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL,
			edit.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_FLAGS));
		assertEquals(EditorInfo.IME_ACTION_DONE, edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		// Class 4 gives a bare phone type.
		edit.doEditSync(false, 0, null, null, 0, false, 0, false, 0, 0, false, 0, false, false, false, false, true, true, null,
			false, false, false, false, -1, -1, -1, 4, -1);
		assertEquals(InputType.TYPE_CLASS_PHONE, edit.getInputType());
	}

	@Test
	public void aQuickSwipeFlingsLongTextAndTakesTheTouchFromTheEngine() throws Exception
	{
		Host.start();
		UIEdit edit = field(24, "bounds=0,0,200,50 position=110,40");
		Engine.root.doSyncChildren(new IView[] {edit});
		editSync(edit, "A single line much too long to be seen in the field at once", false, false, 0, -1, -1, -1, -1);
		Host.idle(20);
		// Down at x 180, then moves 40 px left every 20 ms to x 40 at 70 ms: a fast swipe that
		// leaves the scroller running.
		edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 180, 20, 0));
		for (int i = 1; i <= 3; i++)
			edit.dispatchTouchEvent(MotionEvent.obtain(0, 20 * i, MotionEvent.ACTION_MOVE, 180 - 40 * i, 20, 0));
		edit.dispatchTouchEvent(MotionEvent.obtain(0, 70, MotionEvent.ACTION_UP, 40, 20, 0));
		assertFalse(edit.scroller.isFinished());
		int afterUp = edit.getScrollX();
		Host.idle(100);
		Host.screenshot(null);
		// The scroll goes on after the finger lifts, following the scroller as frames are drawn.
		assertTrue(edit.getScrollX() > afterUp);
		assertEquals(edit.scroller.getCurrX(), edit.getScrollX());
		List<EngineLog.Call> touches = EngineLog.calls("UIView.NativeOnTouchEvent");
		assertEquals(MotionEvent.ACTION_DOWN, touches.get(0).args[1]);
		// The engine got the down first and a cancel last, and the field no longer holds the
		// touch.
		assertEquals(MotionEvent.ACTION_CANCEL, touches.get(touches.size() - 1).args[1]);
		assertFalse(edit.touchActive);
	}

	@Test
	public void theFieldsMenuComesFromTheEngineAndAPickGoesBack()
	{
		App app = Host.start();
		UIEdit edit = field(25, "bounds=0,0,200,50 position=110,40");
		UIEdit bare = field(26, "bounds=0,0,200,50 position=110,100");
		UIEdit empty = field(27, "bounds=0,0,200,50 position=110,160");
		Engine.root.doSyncChildren(new IView[] {edit, bare, empty});
		Host.idle(20);
		editSync(edit, "Copy me", false, false, 0, -1, -1, -1, -1);
		edit.setSelection(0, 4);
		// Titles carry & markers, which the menu shows without.
		ShadowUIEdit.menu(25, new String[] {"Cu&t", "&Copy", "&Paste"}, new int[] {101, 102, 103});
		edit.startActionMode(null, ActionMode.TYPE_FLOATING);
		ActionModeImpl mode = app.actionMode;
		assertEquals(3, mode.menu.size());
		assertEquals("Cut", mode.menu.getItem(0).getTitle().toString());
		Button copy = (Button) mode.decorHelper.itemsView.getChildAt(1);
		assertEquals("Copy", copy.getText().toString());
		// Clicking Copy sends its id 102 to the engine and closes the mode.
		copy.performClick();
		assertArrayEquals(new Object[] {25L, 102}, EngineLog.calls("UIEdit.NativeActionItemClicked").get(0).args);
		assertNull(app.actionMode);

		// The bare field has no items scripted, so the menu is empty and the toolbar stays hidden.
		bare.startActionMode(null, ActionMode.TYPE_FLOATING);
		assertEquals(0, app.actionMode.menu.size());
		assertFalse(app.actionMode.decorHelper.toolbar.isShowing());
		// The engine was asked for item texts for both fields, but for ids only once.
		assertEquals(2, EngineLog.calls("UIEdit.NativeGetContextMenuItemsText").size());
		assertEquals(1, EngineLog.calls("UIEdit.NativeGetContextMenuItemsID").size());

		// an empty field: the caret's rect has no width, and the toolbar still shows the engine's Paste
		ShadowUIEdit.menu(27, new String[] {"&Paste"}, new int[] {103});
		empty.startActionMode(null, ActionMode.TYPE_FLOATING);
		assertTrue(app.actionMode.decorHelper.toolbar.isShowing());
		((Button) app.actionMode.decorHelper.itemsView.getChildAt(0)).performClick();
		assertArrayEquals(new Object[] {27L, 103}, EngineLog.calls("UIEdit.NativeActionItemClicked").get(1).args);
	}
}
