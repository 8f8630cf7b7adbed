/*
 * Engine stand-in for the natives of com.e1c.mobile.App: the libraries load (unless the system property
 * engine.failLibs is true, which makes them fail as a broken install would, or "error:" and a message, which makes
 * the loader throw that UnsatisfiedLinkError), and engine init builds the root view over the work area and shows it,
 * the way the engine does.
 */
package engine;

import com.e1c.mobile.App;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(App.class)
public class ShadowApp extends ShadowActivity
{
	@Implementation
	protected static boolean NativeLoadLibs()
	{
		String fail = System.getProperty("engine.failLibs", "");
		if (fail.startsWith("error:"))
			throw new UnsatisfiedLinkError(fail.substring(6));
		return !Boolean.parseBoolean(fail);
	}

	@Implementation
	protected static void NativeAppInit(String params)
	{
		Engine.init();
	}
}
