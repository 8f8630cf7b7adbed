/*
 * Checks the app's start: after a normal start the engine root view takes the splash's place in
 * the content container and each native start call is made once. When the libraries fail to load,
 * forced by the engine.failLibs property, the error screen shows instead, with More revealing Copy
 * and the place where the start stopped.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.kl1c.mobil.sklad.R;

import engine.Engine;
import engine.EngineLog;
import engine.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{
	@After
	public void tearDown()
	{
		// Clears the property so the forced failure does not reach other tests run in the same
		// JVM.
		System.clearProperty("engine.failLibs");
	}

	@Test
	public void startShowsTheEngineRootViewAndLetsTheSplashGo()
	{
		App app = Host.start();
		assertEquals(1, EngineLog.calls("App.NativeLoadLibs").size());
		assertEquals(1, EngineLog.calls("App.NativeAppInit").size());
		// The engine root is the content group and sits in the UI view container, and the splash
		// has been dropped.
		assertSame(Engine.root, app.contentGroup);
		assertSame(app.uiViewContainer, Engine.root.getParent());
		assertNull(app.splashView);
		assertEquals(0, Engine.root.getChildCount());
		assertEquals(1, EngineLog.calls("App.NativeApplicationStateChanged").size());
	}

	@Test
	public void failedLibrariesShowTheErrorScreen()
	{
		System.setProperty("engine.failLibs", "true");
		App app = Host.start();
		assertTrue(Host.screen instanceof ErrorActivity);
		// With the libraries failed, the app is never initialised and has no content group.
		assertTrue(EngineLog.calls("App.NativeAppInit").isEmpty());
		assertNull(app.contentGroup);
		TextView text = Host.screen.findViewById(R.id.error_text);
		assertEquals(app.getString(R.string.error_text), text.getText().toString());
		// Copy stays hidden until More is pressed; More then hides itself.
		assertEquals(View.GONE, Host.screen.findViewById(R.id.error_btn_copy).getVisibility());
		Host.screen.findViewById(R.id.error_btn_more).performClick();
		assertEquals(View.VISIBLE, Host.screen.findViewById(R.id.error_btn_copy).getVisibility());
		assertEquals(View.GONE, Host.screen.findViewById(R.id.error_btn_more).getVisibility());
		// More shows where the start stopped
		assertTrue(text.getText().toString(), text.getText().toString().contains("(App.java:"));
	}
}
