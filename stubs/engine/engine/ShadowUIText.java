/*
 * Engine stand-in for the drawing of com.e1c.mobile.UIText: the engine paints a text view through the GraphicsImpl
 * that onDraw hands it. What it paints is given per view by paint(view, calls): GraphicsImpl calls separated by
 * ';', each "method arg ..." with numbers, #AARRGGBB colors, 'text' (a char[] or String), 1,2,3 (a float[]), null
 * and $name (a script variable, e.g. a Bitmap or Typeface).
 */
package engine;

import android.graphics.Color;

import com.e1c.mobile.GraphicsImpl;
import com.e1c.mobile.UIText;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(UIText.class)
public class ShadowUIText extends ShadowViewGroup
{
	private static final Map<Long, String> paintings = new HashMap<>();
	private static final Pattern TOKEN = Pattern.compile("'[^']*'|\\S+");

	/** Sets what the engine paints in the text view with this native handle. */
	public static void paint(long nativeView, String calls)
	{
		paintings.put(nativeView, calls);
	}

	@Implementation
	protected static void NativeOnDraw(long nativeView, GraphicsImpl g, int width, int height) throws Exception
	{
		String calls = paintings.get(nativeView);
		if (calls == null)
			return;
		for (String call : calls.split(";"))
		{
			List<String> t = new ArrayList<>();
			for (Matcher m = TOKEN.matcher(call); m.find(); )
				t.add(m.group());
			if (!t.isEmpty())
				invoke(g, t.get(0), t.subList(1, t.size()));
		}
	}

	private static void invoke(GraphicsImpl g, String name, List<String> args) throws Exception
	{
		for (Method m : GraphicsImpl.class.getMethods())
		{
			if (!m.getName().equals(name) || m.getParameterCount() != args.size())
				continue;
			Object[] values = new Object[args.size()];
			try
			{
				for (int i = 0; i < values.length; i++)
					values[i] = value(args.get(i), m.getParameterTypes()[i]);
			}
			catch (IllegalArgumentException mismatch)
			{
				continue;
			}
			m.invoke(g, values);
			return;
		}
		throw new NoSuchMethodException("GraphicsImpl." + name + " with " + args);
	}

	private static Object value(String s, Class<?> type)
	{
		if (s.equals("null") && !type.isPrimitive())
			return null;
		if (s.startsWith("$"))
		{
			Object v = Host.vars.get(s);
			if (!type.isInstance(v))
				throw new IllegalArgumentException(s);
			return v;
		}
		if (s.startsWith("'"))
		{
			String text = s.substring(1, s.length() - 1);
			if (type == char[].class)
				return text.toCharArray();
			if (type == String.class)
				return text;
			throw new IllegalArgumentException(s);
		}
		if (type == int.class)
			return s.startsWith("#") ? Color.parseColor(s) : Integer.parseInt(s);
		if (type == float.class)
			return Float.parseFloat(s);
		if (type == double.class)
			return Double.parseDouble(s);
		if (type == boolean.class && (s.equals("true") || s.equals("false")))
			return Boolean.parseBoolean(s);
		if (type == float[].class)
		{
			String[] items = s.split(",");
			float[] array = new float[items.length];
			for (int i = 0; i < items.length; i++)
				array[i] = Float.parseFloat(items[i]);
			return array;
		}
		throw new IllegalArgumentException(s);
	}
}
