/*
 * The start command (the host's part): starts the app as Android would, makes the calls of the script named by
 * the system property "script" (see Host), writes screen.png in the build directory (target) and prints the engine log.
 */
package engine;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
	@Test
	public void start() throws Exception
	{
		Host.start();
		String script = System.getProperty("script", "");
		if (!script.isEmpty())
			for (String line : Files.readAllLines(Paths.get(script)))
			{
				if (line.trim().isEmpty() || line.trim().startsWith("#"))
					continue;
				System.out.println("> " + line);
				try
				{
					System.out.println("= " + EngineLog.format(Host.exec(line)));
				}
				catch (Exception e)
				{
					System.out.println("! " + e);
				}
			}
		String screen = new java.io.File(System.getProperty("build.dir", "target"), "screen.png").getPath();
		Host.screenshot(screen);
		System.out.println("Engine log:");
		for (EngineLog.Call call : EngineLog.all())
			System.out.println("  " + call);
		System.out.println("Screen: " + screen + " (" + Host.screen.getClass().getSimpleName() + ")");
	}
}
