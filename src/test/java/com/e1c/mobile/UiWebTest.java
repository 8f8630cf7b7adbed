/*
 * Checks UIWeb views: a web view draws the synced border and background, HTML strings and files
 * load and tell the engine when loading starts and completes, and script results reach the engine
 * only when they are asked for and only while the view is attached.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import engine.Engine;
import engine.EngineLog;
import engine.Host;

import host.ShadowSystemWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UiWebTest
{
	@Test
	public void loadsAndScriptResultsReachTheEngine() throws Exception
	{
		Host.start();
		UIWeb web = (UIWeb) UIWeb.create(61);
		Engine.sync(web, "bounds=0,0,200,120 position=110,70 bg=#FFDDEEFF border=#FF008000,4");
		UIWeb other = (UIWeb) UIWeb.create(62);
		Engine.sync(other, "bounds=0,0,80,120 position=270,70");
		Engine.root.doSyncChildren(new IView[] {web, other});
		web.loadHTMLString("<h1>Hi</h1>");
		File page = File.createTempFile("page", ".html");
		Files.write(page.toPath(), "<p>from a file</p>".getBytes(StandardCharsets.UTF_8));
		// loadFile returns true for a file that exists and false for a missing path.
		assertTrue(other.loadFile(page.getPath(), "html"));
		assertFalse(other.loadFile(page.getPath() + ".missing", "html"));
		Host.idle(20);

		Bitmap shot = Host.screenshot(null);
		// x = 1 lies inside the 4 px green border; x = 100 shows the background.
		assertEquals(Color.rgb(0, 0x80, 0), UiViewTest.px(shot, web, 1, 60));
		assertEquals(0xFFDDEEFF, UiViewTest.px(shot, web, 100, 60));
		ShadowWebView shadow = Shadows.shadowOf(other);
		assertEquals("<p>from a file</p>", shadow.getLastLoadDataWithBaseURL().data);
		assertEquals("text/html", shadow.getLastLoadDataWithBaseURL().mimeType);
		// A loaded HTML string reports about:blank as the address being loaded.
		assertArrayEquals(new Object[] {61L, "about:blank"}, EngineLog.calls("UIWeb.NativeOnLoadStarting").get(0).args);
		List<EngineLog.Call> complete = EngineLog.calls("UIWeb.NativeOnLoadComplete");
		assertEquals(2, complete.size());
		// The second completion comes from the file load on other.
		assertEquals(62L, complete.get(1).args[0]);

		web.setUserAgent("Sklad/1.0");
		assertEquals("Sklad/1.0", web.getUserAgent());
		web.runJSScript("document.title", true);
		// answer hands the pending script call its result.
		ShadowSystemWebView.answer(web, "\"Hi\"");
		web.runJSScript("window.scrollTo(0, 0)", false);
		// With false, no result callback is registered.
		assertNull(Shadows.shadowOf(web).getLastEvaluatedJavascriptCallback());
		web.runJSScript("document.title", true);
		// Detaching before the answer drops the late result, so only one result is logged.
		web.detachNative();
		ShadowSystemWebView.answer(web, "\"late\"");
		assertArrayEquals(new Object[] {61L, "\"Hi\""}, EngineLog.calls("UIWeb.NativeOnJSResult").get(0).args);
		assertEquals(1, EngineLog.calls("UIWeb.NativeOnJSResult").size());

	}
}
