/*
 * Checks AnimationSet animations on UIView with real view animations, where drawing a frame
 * advances the animation clock. Each test adds animations under an engine handle, syncs the end
 * value the engine holds, draws frames and reads pixels with UiViewTest's helpers, then checks the
 * NativeOnAnimationEnd callbacks, which carry the handle and a completed flag, and the view's
 * properties after. It also covers replacing and removing an animation, a flipbook of bitmaps and
 * a blinking fade.
 */
package com.e1c.mobile;

import static com.e1c.mobile.UiViewTest.frame;
import static com.e1c.mobile.UiViewTest.px;
import static com.e1c.mobile.UiViewTest.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;

import com.e1c.mobile.anim.AnimationSet;

import engine.Engine;
import engine.EngineLog;
import engine.Host;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiAnimationTest
{
	@Before
	public void setUp()
	{
		// as on a phone, a view's animation advances when the view is drawn
		ShadowView.setUseRealViewAnimations(true);
	}

	@After
	public void tearDown()
	{
		// Puts Robolectric's default back so other test classes are unaffected.
		ShadowView.setUseRealViewAnimations(false);
	}

	/** Adds an animation of a second a cycle (drawing a frame moves the clock on by a display frame). */
	static void add(IView view, Animation a, int repeat, boolean reverse, long handle)
	{
		AnimationSet.addAnimation(view, a, 1000, 0, repeat, reverse, 0, handle);
	}

	static void flipbook(UIView v, Bitmap[] frames, int[] delays)
	{
		// Only the frame bitmaps and their delays in milliseconds differ between calls here; null
		// frames stop the flipbook, as the flipbook test shows.
		v.doSync(false, true, false, true, false, 0, 0, false, 0, false, 0, false, 0, 0, 0, 0, false, 0, 0, false, 0, false,
			1, 1, false, 1, false, false, 1, 1, 0, 0, true, frames, delays, false, 0, 0, 0, 0, 0, false, 0, 0, 0, 0, false, 0,
			false, false, false, 0, 0, false, false);
	}

	static Bitmap solid(int color)
	{
		// A 4x4 bitmap in one colour, stretched over the view when shown.
		Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	@Test
	public void eachKindRunsAndEndsCompletedAtTheValueTheEngineSynced() throws Exception
	{
		Host.start();
		UIView fade = view(71, "bounds=0,0,60,60 position=40,40 bg=#FFFF0000");
		UIView colour = view(72, "bounds=0,0,60,60 position=120,40 bg=#FFFF0000");
		UIView border = view(73, "bounds=0,0,60,60 position=200,40 border=#FFFF0000,8");
		UIView bounds = view(74, "bounds=0,0,60,60 position=40,120 bg=#FF00AA00");
		UIView move = view(75, "bounds=0,0,60,60 position=120,120 bg=#FF0000AA");
		UIView turn = view(76, "bounds=0,0,60,20 position=150,220 bg=#FFAA00AA");
		UIView grow = view(77, "bounds=0,0,30,30 position=40,220 bg=#FF00AAAA");
		Engine.root.doSyncChildren(new IView[] {fade, colour, border, bounds, move, turn, grow});
		// Lets the views lay out before any animation starts.
		Host.idle(20);
		add(fade, AnimationSet.createAlphaAnimation(true, 0, 0.2f, fade), 0, false, 1001);
		// Each add is followed by the sync of its end value, which the view must keep once its
		// animation ends.
		Engine.sync(fade, "alpha=0.2");
		add(colour, AnimationSet.createBackgroundColorAnimation(true, 0, Color.BLUE, colour), 0, false, 1002);
		Engine.sync(colour, "bg=#FF0000FF");
		add(border, AnimationSet.createBorderColorAnimation(true, 0, Color.GREEN, border), 0, false, 1003);
		Engine.sync(border, "border=#FF00FF00,8");
		add(bounds, AnimationSet.createBoundsAnimation(true, 0, 0, 0, 0, 0, 0, 60, 100, bounds), 0, false, 1004);
		Engine.sync(bounds, "bounds=0,0,60,100");
		add(move, AnimationSet.createPositionAnimation(true, 0, 250, 0, 150, move), 0, false, 1005);
		Engine.sync(move, "position=250,150");
		add(turn, AnimationSet.createRotateAnimation(true, 0, 90, turn), 0, false, 1006);
		Engine.sync(turn, "rotation=90");
		add(grow, AnimationSet.createScaleAnimation(true, 1, 2, 1, 2, grow), 0, false, 1007);
		Engine.sync(grow, "scale=2,2");

		// The first frame starts the animations; after 500 ms of a 1000 ms cycle they are about
		// halfway.
		frame();
		Host.idle(500);
		Bitmap mid = frame();
		View root = Engine.root;
		int faded = px(mid, root, 40, 40);
		// Halfway, the red square is partly transparent, so the background behind lifts its green
		// channel into a middle range.
		assertTrue(Color.green(faded) > 50 && Color.green(faded) < 150);
		// Halfway from red to blue the colour still has both.
		int blend = px(mid, root, 120, 40);
		assertTrue(Color.red(blend) > 50 && Color.blue(blend) > 50);
		// The 60x20 bar turned by about 45 degrees covers a point 17 px right and 17 px down from
		// its centre, 24 px along its length, which the unturned bar, 10 px from centre to edge,
		// would miss.
		assertEquals(0xFFAA00AA, px(mid, root, 150 + 17, 220 + 17));
		// The 30x30 square at about 1.5 times is 22.5 px from centre to edge and covers a point 20
		// px out; at scale 1 it would reach only 15.
		assertEquals(0xFF00AAAA, px(mid, root, 40 + 20, 220 + 20));
		assertTrue(EngineLog.calls("UIView.NativeOnAnimationEnd").isEmpty());

		// After 1100 ms all seven have ended, reported in the order they were added, each as
		// completed.
		Host.idle(600);
		frame();
		List<EngineLog.Call> ends = EngineLog.calls("UIView.NativeOnAnimationEnd");
		assertEquals(7, ends.size());
		for (int i = 0; i < 7; i++)
			assertArrayEquals(new Object[] {1001L + i, true}, ends.get(i).args);
		assertEquals(0.2f, fade.getAlpha(), 0);
		assertEquals(Color.BLUE, colour.backgroundColor);
		assertEquals(Color.GREEN, border.borderColor);
		assertEquals(100, bounds.getHeight());
		// Position 250 becomes a translation of 250 - 30, the view's x minus half its 60-px width.
		assertEquals(250 - 30, move.getTranslationX(), 0);
		assertEquals(90, turn.getRotation(), 0);
		assertEquals(2, grow.getScaleX(), 0);
		// Syncing the same value again once the animation has ended leaves no animation on the
		// view.
		Engine.sync(fade, "alpha=0.2");
		assertNull(fade.getAnimation());
	}

	@Test
	public void aNewAnimationOfTheSameKindEndsTheOldOneAndRemovalStopsItWithoutAnEnd() throws Exception
	{
		Host.start();
		UIView v = view(81, "bounds=0,0,60,20 position=60,60 bg=#FFAA00AA rotation=30");
		Engine.root.doSyncChildren(new IView[] {v});
		// With no rotation animation on the view, removal returns 0.
		assertEquals(0, AnimationSet.removeRotateAnimation(v));
		add(v, AnimationSet.createRotateAnimation(true, 0, 360, v), -1, false, 1010);
		frame();
		// Adding a second rotation ends the first at once, reported as not completed.
		add(v, AnimationSet.createRotateAnimation(true, 0, 180, v), -1, true, 1011);
		assertArrayEquals(new Object[] {1010L, false}, EngineLog.calls("UIView.NativeOnAnimationEnd").get(0).args);
		Host.idle(300);
		frame();
		// Removal returns the handle of the animation it removed, then 0 once none is left.
		assertEquals(1011, AnimationSet.removeRotateAnimation(v));
		assertEquals(0, AnimationSet.removeRotateAnimation(v));
		assertEquals(0, AnimationSet.removeAlphaAnimation(v));
		// The removed rotation leaves the synced 30 degrees and sends no end callback, as the
		// single end call checked below shows.
		assertEquals(30, v.getRotation(), 0);
		Host.idle(300);
		frame();
		assertEquals(1, EngineLog.calls("UIView.NativeOnAnimationEnd").size());
	}

	@Test
	public void aFadeAndAScaleRemovedFromAnUntouchedViewLeaveItAsItWas() throws Exception
	{
		Host.start();
		UIView v = view(85, "bounds=0,0,40,40 position=30,30 bg=#FF0000FF");
		Engine.root.doSyncChildren(new IView[] {v});
		add(v, AnimationSet.createAlphaAnimation(true, 0, 0.3f, v), -1, true, 1012);
		add(v, AnimationSet.createScaleAnimation(true, 1, 2, 1, 2, v), -1, true, 1013);
		frame();
		Host.idle(300);
		frame();
		assertEquals(1012, AnimationSet.removeAlphaAnimation(v));
		assertEquals(1013, AnimationSet.removeScaleAnimation(v));
		// Removal puts alpha and scale back to 1, and the view draws plain blue.
		assertEquals(1, v.getAlpha(), 0);
		assertEquals(1, v.getScaleX(), 0);
		assertEquals(1, v.getScaleY(), 0);
		assertEquals(Color.BLUE, px(frame(), v, 20, 20));
	}

	@Test
	public void aFlipbookShowsItsFramesInTurnUntilTheEngineStopsIt() throws Exception
	{
		Host.start();
		UIView v = view(91, "bounds=0,0,40,40 position=30,30");
		Engine.root.doSyncChildren(new IView[] {v});
		Host.idle(20);
		flipbook(v, new Bitmap[] {solid(Color.RED), solid(Color.GREEN), solid(Color.BLUE)}, new int[] {1000, 1000, 1000});
		// Three frames of one second each: red at the start, green after 1.5 s.
		assertEquals(Color.RED, px(frame(), v, 20, 20));
		Host.idle(1500);
		assertEquals(Color.GREEN, px(frame(), v, 20, 20));
		// A sync of another property does not restart the flipbook: blue at 2.3 s, then red again
		// at 3.3 s as it wraps round.
		Engine.sync(v, "bg=#FFFFFFFF");
		Host.idle(800);
		assertEquals(Color.BLUE, px(frame(), v, 20, 20));
		Host.idle(1000);
		assertEquals(Color.RED, px(frame(), v, 20, 20));

		// Null frames stop the flipbook and clear the content image, so the white background
		// synced earlier shows.
		flipbook(v, null, new int[] {100});
		assertNull(v.getAnimation());
		assertNull(v.contentImage.bitmap);
		assertEquals(Color.WHITE, px(frame(), v, 20, 20));
	}

	@Test
	public void aBlinkOnAnOpaqueViewEndsOpaque() throws Exception
	{
		Host.start();
		UIView v = view(95, "bounds=0,0,40,40 position=30,30 bg=#FF0000FF");
		Engine.root.doSyncChildren(new IView[] {v});
		Animation blink = AnimationSet.createAlphaAnimation(true, 0, 0.3f, v);
		// A 300 ms fade to 0.3, repeated once in reverse, so it fades down and back up.
		AnimationSet.addAnimation(v, blink, 300, 0, 1, true, 0, 1020);
		assertSame(blink, ((AnimationSet) v.getAnimation()).getAnimations().get(0));
		// Six frames 200 ms apart cover 1.2 s, well past both 300 ms legs.
		for (int i = 0; i < 6; i++)
		{
			frame();
			Host.idle(200);
		}
		assertArrayEquals(new Object[] {1020L, true}, EngineLog.calls("UIView.NativeOnAnimationEnd").get(0).args);
		// The blink ends fully opaque, as the view was before it.
		assertEquals(1, v.getAlpha(), 0);
		assertEquals(Color.BLUE, px(frame(), v, 20, 20));
	}
}
