/*
 * The host's part (what Android does on a phone): starts com.e1c.mobile.App under Robolectric, runs the main
 * looper until engine init has shown the root view (or the error screen has been asked for), takes pictures of
 * the window, and makes the engine's calls written in a script, one a line, on the UI thread.
 *
 * Script lines: `Class.method args` (or `Class.field`), `$name = Class.new args`, `$name.method args`, `idle MS`, `screen FILE`.
 * A class is named in full or, for com.e1c.mobile and engine, by its simple name. Arguments: "text", 12, 12L,
 * 1.5, true, false, null, $name, and arrays as [a b c] (typed by the parameter they are passed to).
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.e1c.mobile.App;
import com.e1c.mobile.ErrorActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class Host
{
	public static final Map<String, Object> vars = new HashMap<>();
	/** The activity on the screen: App, or ErrorActivity when the engine failed to load. */
	public static Activity screen;

	/** Starts the app as the launcher icon does and waits (10 s at most) for the engine's root view or the error screen. */
	public static App start()
	{
		EngineLog.clear();
		vars.clear();
		Engine.root = null;
		// a new process: no activity of an earlier start is left
		App.sActivity = null;
		// the phone's contacts, calendar, call log and messages (empty)
		host.PimProvider.register();
		// view animations run by the clock, as on a phone (one that repeats forever would never end an idle)
		ShadowView.setUseRealViewAnimations(true);
		// the phone's status bar over the top of the screen: the window's content begins below it
		Class<?> systemUi = ReflectionHelpers.loadClass(Host.class.getClassLoader(), "org.robolectric.shadows.SystemUi");
		Object bar = ReflectionHelpers.getStaticField(systemUi, "STANDARD_STATUS_BAR");
		ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(systemUi, "systemUiForDefaultDisplay"),
			"setStatusBarBehavior", ClassParameter.from(bar.getClass().getInterfaces()[0], bar));
		App app = Robolectric.buildActivity(App.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		screen = app;
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (app.contentGroup != null)
				break;
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null && ErrorActivity.class.getName().equals(next.getComponent().getClassName()))
			{
				screen = Robolectric.buildActivity(ErrorActivity.class, next).setup().get();
				break;
			}
			sleep(10);
		}
		return app;
	}

	public static void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the window of the activity on the screen into a PNG file. */
	public static Bitmap screenshot(String file) throws IOException
	{
		View root = screen.getWindow().getDecorView();
		// the frame is drawn at the looper clock's time, so running animations show where they are now
		ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		if (file != null)
			try (FileOutputStream out = new FileOutputStream(file))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		return bitmap;
	}

	/** Runs one script line and returns what its call returned. */
	public static Object exec(String line) throws Exception
	{
		line = line.trim();
		if (line.isEmpty() || line.startsWith("#"))
			return null;
		List<String> t = tokens(line);
		if (t.get(0).equals("idle"))
		{
			idle(Long.parseLong(t.get(1)));
			return null;
		}
		if (t.get(0).equals("screen"))
		{
			screenshot(t.get(1));
			return t.get(1);
		}
		String target = null;
		if (t.size() > 2 && t.get(1).equals("="))
		{
			target = t.get(0);
			t = t.subList(2, t.size());
		}
		String call = t.get(0);
		int dot = call.lastIndexOf('.');
		String owner = call.substring(0, dot), name = call.substring(dot + 1);
		Object self = owner.startsWith("$") ? vars.get(owner) : null;
		Class<?> cls = self != null ? self.getClass() : type(owner);
		List<String> args = t.subList(1, t.size());
		Object result = invoke(cls, self, name, args);
		if (Looper.myLooper() == Looper.getMainLooper())
			shadowOf(Looper.getMainLooper()).idle();
		if (target != null)
			vars.put(target, result);
		return result;
	}

	private static Class<?> type(String name) throws ClassNotFoundException
	{
		for (String prefix : new String[] {"", "com.e1c.mobile.", "engine."})
			try
			{
				return Class.forName(prefix + name);
			}
			catch (ClassNotFoundException ignored)
			{
			}
		throw new ClassNotFoundException(name);
	}

	private static Object invoke(Class<?> cls, Object self, String name, List<String> args) throws Exception
	{
		List<Executable> candidates = new ArrayList<>();
		if (name.equals("new"))
			for (Constructor<?> c : cls.getDeclaredConstructors())
				candidates.add(c);
		for (Class<?> c = cls; c != null && !name.equals("new"); c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && (self != null || Modifier.isStatic(m.getModifiers())))
					candidates.add(m);
		for (Executable e : candidates)
		{
			if (e.getParameterCount() != args.size())
				continue;
			Object[] values = new Object[args.size()];
			try
			{
				for (int i = 0; i < values.length; i++)
					values[i] = value(args.get(i), e.getParameterTypes()[i]);
			}
			catch (IllegalArgumentException mismatch)
			{
				continue;
			}
			e.setAccessible(true);
			try
			{
				return e instanceof Method ? ((Method) e).invoke(self, values) : ((Constructor<?>) e).newInstance(values);
			}
			catch (java.lang.reflect.InvocationTargetException ex)
			{
				throw ex.getCause() instanceof Exception ? (Exception) ex.getCause() : ex;
			}
		}
		for (Class<?> c = cls; c != null && args.isEmpty(); c = c.getSuperclass())
			for (java.lang.reflect.Field f : c.getDeclaredFields())
				if (f.getName().equals(name))
				{
					f.setAccessible(true);
					return f.get(self);
				}
		throw new NoSuchMethodException(cls.getName() + "." + name + " with " + args);
	}

	/** Converts a literal to the type of the parameter it is passed to; throws IllegalArgumentException if it can't be. */
	private static Object value(String s, Class<?> type)
	{
		if (s.equals("null"))
		{
			if (type.isPrimitive())
				throw new IllegalArgumentException(s);
			return null;
		}
		if (s.startsWith("$"))
		{
			Object v = vars.get(s);
			if (v != null && !box(type).isInstance(v))
				throw new IllegalArgumentException(s);
			return v;
		}
		if (s.startsWith("\""))
		{
			if (!type.isAssignableFrom(String.class))
				throw new IllegalArgumentException(s);
			return s.substring(1, s.length() - 1).replace("\\n", "\n").replace("\\\"", "\"");
		}
		if (s.startsWith("["))
		{
			if (!type.isArray())
				throw new IllegalArgumentException(s);
			List<String> items = tokens(s.substring(1, s.length() - 1));
			Object array = Array.newInstance(type.getComponentType(), items.size());
			for (int i = 0; i < items.size(); i++)
				Array.set(array, i, value(items.get(i), type.getComponentType()));
			return array;
		}
		if (s.equals("true") || s.equals("false"))
		{
			if (box(type) != Boolean.class && type != Object.class)
				throw new IllegalArgumentException(s);
			return Boolean.valueOf(s);
		}
		try
		{
			Class<?> b = box(type);
			String n = s.endsWith("L") || s.endsWith("f") ? s.substring(0, s.length() - 1) : s;
			if (b == Integer.class && !s.endsWith("L")) return Integer.valueOf(n);
			if (b == Long.class) return Long.valueOf(n);
			if (b == Float.class) return Float.valueOf(n);
			if (b == Double.class) return Double.valueOf(n);
			if (b == Short.class) return Short.valueOf(n);
			if (b == Byte.class) return Byte.valueOf(n);
			if (type == Object.class)
				return s.endsWith("L") ? Long.valueOf(n) : n.contains(".") ? (Object) Double.valueOf(n) : Integer.valueOf(n);
		}
		catch (NumberFormatException ignored)
		{
		}
		throw new IllegalArgumentException(s);
	}

	private static Class<?> box(Class<?> type)
	{
		if (!type.isPrimitive())
			return type;
		return Array.get(Array.newInstance(type, 1), 0).getClass();
	}

	/** Splits a line on blanks, keeping "quoted text" and [bracketed lists] whole. */
	private static List<String> tokens(String line)
	{
		List<String> out = new ArrayList<>();
		int i = 0;
		while (i < line.length())
		{
			char c = line.charAt(i);
			if (Character.isWhitespace(c))
			{
				i++;
				continue;
			}
			int start = i;
			if (c == '"')
			{
				for (i++; i < line.length() && line.charAt(i) != '"'; i++)
					if (line.charAt(i) == '\\')
						i++;
				i++;
			}
			else if (c == '[')
			{
				for (int depth = 0; i < line.length(); i++)
				{
					if (line.charAt(i) == '[') depth++;
					if (line.charAt(i) == ']' && --depth == 0) break;
				}
				i++;
			}
			else
				while (i < line.length() && !Character.isWhitespace(line.charAt(i)))
					i++;
			out.add(line.substring(start, Math.min(i, line.length())));
		}
		return out;
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException ignored)
		{
		}
	}
}
