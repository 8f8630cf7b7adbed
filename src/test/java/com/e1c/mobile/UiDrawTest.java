/*
 * Checks what reaches the screen or a bitmap: UIText content the engine paints through graphics
 * commands scripted by ShadowUIText, a UIText showing an image with border and tint, offscreen
 * GraphicsImpl bitmaps and their pool, an alpha mask, and the activity indicator with the
 * hourglass sync. Screen pixels are read at root coordinates with UiViewTest.px.
 */
package com.e1c.mobile;

import static com.e1c.mobile.UiViewTest.px;
import static com.e1c.mobile.UiViewTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import engine.Engine;
import engine.EngineLog;
import engine.Host;
import engine.ShadowUIText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiDrawTest
{
	@Test
	public void aTextViewShowsWhatTheEngineDrawsThroughGraphics() throws Exception
	{
		Host.start();
		UIText text = (UIText) UIText.create(31);
		Engine.sync(text, "bounds=0,0,150,60 position=85,40 bg=#FFFFFFFF");
		// An orange square at the left, a blue line at y 5 and a green ellipse clipped to y 30 and
		// below; the second save and restore draws nothing.
		ShadowUIText.paint(31, "setBrush #FFFFAA00; fillRect 0 0 60 60; setPen #FF0000FF 4 0 0 null; drawLine 70 5 140 5;"
			+ " save; intersectClip 70 30 150 60; setBrush #FF00AA00; fillEllipse 80 10 140 50; restore;"
			+ " save; setClip 0 0 150 60; setFont null 20 #FF000000; restore");
		UIText image = (UIText) UIText.create(32);
		Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		Engine.sync(image, "bounds=0,0,60,60 position=200,40 border=#FF000000,5 tint=#FF808080", red);
		Engine.root.doSyncChildren(new IView[] {text, image});
		Host.idle(20);
		Bitmap shot = Host.screenshot(null);
		View root = Engine.root;

		// The 150x60 view placed at 85,40 has its top-left at 10,10, so root 40,40 is local 30,30
		// in the orange square.
		assertEquals(Color.rgb(0xFF, 0xAA, 0), px(shot, root, 40, 40));
		assertEquals(Color.BLUE, px(shot, root, 120, 15));
		assertEquals(Color.rgb(0, 0xAA, 0), px(shot, root, 120, 55));
		// Root 120,25 is local 110,15, inside the ellipse but above the clip, so the white
		// background shows.
		assertEquals(Color.WHITE, px(shot, root, 120, 25));
		EngineLog.Call draw = EngineLog.calls("UIText.NativeOnDraw").get(0);
		assertEquals(31L, draw.args[0]);
		// The engine is asked to draw with the view's handle and its width and height.
		assertEquals(150, draw.args[2]);
		assertEquals(60, draw.args[3]);
		for (EngineLog.Call call : EngineLog.calls("UIText.NativeOnDraw"))
			assertNotEquals(32L, call.args[0]);
		// The image view's left edge is at 170, so 172 lies in its 5-px black border.
		assertEquals(Color.BLACK, px(shot, root, 172, 40));
		// Red tinted with mid-grey comes out near half red.
		assertTrue(UiViewTest.near(Color.rgb(128, 0, 0), px(shot, root, 200, 40)));
	}

	@Test
	public void offscreenGraphicsDrawIntoABitmapAndTheFreedInstanceIsUsedAgain()
	{
		// Empties the pool so the reuse check sees only this test's instance.
		GraphicsImpl.pool.clear();
		GraphicsImpl g = GraphicsImpl.create(40, 20);
		g.setBrush(Color.GREEN);
		g.fillRect(0, 0, 20, 20);
		// The translation moves the red outline into the right half, so it crosses x 22.
		g.translate(20, 0);
		g.setPen(Color.RED, 2, 0, 0, null);
		g.drawRect(2, 2, 18, 18);
		Bitmap bitmap = g.getBitmap();
		g.free();
		assertEquals(Color.GREEN, bitmap.getPixel(10, 10));
		assertEquals(Color.RED, bitmap.getPixel(22, 10));
		// Inside the outline nothing was drawn, so the pixel stays transparent.
		assertEquals(0, bitmap.getPixel(30, 10));
		assertNull(g.getBitmap());

		// Creating over a bitmap after free returns the same pooled instance; a further create
		// needs a new one.
		GraphicsImpl again = GraphicsImpl.create(bitmap, true);
		assertSame(g, again);
		GraphicsImpl other = GraphicsImpl.create(10, 10);
		assertNotSame(g, other);
		again.fillRect(0, 0, 5, 5);
		// The green once at 10,10 is gone and the fill is black, so this create cleared the bitmap
		// and the brush.
		assertEquals(Color.BLACK, bitmap.getPixel(2, 2));
		assertEquals(0, bitmap.getPixel(10, 10));
		again.free();
		other.free();
	}

	@Test
	public void anAlphaMaskPaintsTheBitmapOnlyAtItsPlaceAndSize()
	{
		GraphicsImpl g = GraphicsImpl.create(40, 20);
		Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		Bitmap mask = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		mask.eraseColor(Color.BLACK);
		// The mask places the bitmap at 20,5 in a 10x10 square, so only x 20 to 30 turns red; x 5
		// and 35 stay transparent.
		g.applyAlphaMask(20, 5, 10, 10, red, mask);
		Bitmap bitmap = g.getBitmap();
		g.free();
		assertEquals(Color.RED, bitmap.getPixel(25, 10));
		assertEquals(0, bitmap.getPixel(5, 10));
		assertEquals(0, bitmap.getPixel(35, 10));
	}

	@Test
	public void theBusyIndicatorTicksAndDrawsAndTheHourglassSyncReachesTheEngine() throws Exception
	{
		Host.start();
		UIActivityIndicator spin = (UIActivityIndicator) UIActivityIndicator.create(51);
		Engine.sync(spin, "bounds=0,0,60,60 position=40,40");
		spin.doAISync(true, 6, true, 0, 1, true, true, false, false, true, Color.BLUE);
		UIActivityIndicator progress = (UIActivityIndicator) UIActivityIndicator.create(52);
		Engine.sync(progress, "bounds=0,0,60,60 position=140,40");
		progress.doAISync(true, 6, true, 0.5f, 1, false, false, false, false, true, Color.BLUE);
		Engine.root.doSyncChildren(new IView[] {spin, progress});
		UIThread.syncHourglassOnUIThread();
		// The hourglass sync reaches the engine once.
		assertEquals(1, EngineLog.calls("UIThread.NativeHourglassSync").size());
		spin.syncHourglassAI(true, true);
		Host.idle(20);

		// Three screenshots 50 ms apart advance the spinning head three ticks.
		for (int tick = 0; tick < 3; tick++)
		{
			Host.screenshot(null);
			Host.idle(50);
		}
		assertEquals(3, spin.headIndex);
		assertEquals(255, spin.segmentAlpha[2]);
		assertEquals(215, spin.segmentAlpha[0]);
		Bitmap shot = Host.screenshot(null);
		View root = Engine.root;
		double head = 2 * Math.PI / 6 + spin.angle;
		// The head tick sits 20 px from the centre at 40,40, at one sixth of a turn plus the
		// indicator's current angle.
		assertEquals(Color.BLUE, px(shot, root, 40 + 20 * (float) Math.sin(head), 40 - 20 * (float) Math.cos(head)));
		assertEquals(Color.BLUE, px(shot, root, 140, 40 - 20));
		// Half progress lights ticks from the top down the right side: 140,20 at the top, and
		// 150,57, 20 px out at 150 degrees.
		assertEquals(Color.BLUE, px(shot, root, 140 + 10, 40 + 17));
		// the ticks between, which the jump to half passed over, show too; the rest of the ring does not
		assertEquals(Color.BLUE, px(shot, root, 140 + 20, 40));
		assertEquals(Color.WHITE, px(shot, root, 140, 40 + 20));

		spin.syncHourglassAI(true, false);
		Host.idle(100);
		// Stopping drops the handler and clears the segments.
		assertNull(spin.handler);
		assertEquals(0, spin.segmentAlpha[2]);
		spin.removeFromParent();
		assertNull(spin.getParent());
	}
}
