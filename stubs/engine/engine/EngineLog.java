/*
 * Engine stand-in: the engine log. Every native call of the app's classes is written here with its arguments
 * (by NativeRecorder), so that the launcher can print it and tests can read what the app told the engine.
 */
package engine;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class EngineLog
{
	public static class Call
	{
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args)
		{
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder(name).append('(');
			for (int i = 0; i < args.length; i++)
				sb.append(i == 0 ? "" : ", ").append(format(args[i]));
			return sb.append(')').toString();
		}
	}

	private static final List<Call> calls = new ArrayList<>();

	public static synchronized void record(String name, Object[] args)
	{
		Object[] copy = args.clone();
		// arrays are copied, as the engine copies what it is given, so a buffer the app reuses keeps this call's contents
		for (int i = 0; i < copy.length; i++)
			if (copy[i] != null && copy[i].getClass().isArray())
			{
				Object array = Array.newInstance(copy[i].getClass().getComponentType(), Array.getLength(copy[i]));
				System.arraycopy(copy[i], 0, array, 0, Array.getLength(array));
				copy[i] = array;
			}
		calls.add(new Call(name, copy));
	}

	public static synchronized void clear()
	{
		calls.clear();
	}

	/** The calls made so far whose name ("Class.method") is the one given, oldest first. */
	public static synchronized List<Call> calls(String name)
	{
		List<Call> found = new ArrayList<>();
		for (Call c : calls)
			if (c.name.equals(name))
				found.add(c);
		return found;
	}

	public static synchronized List<Call> all()
	{
		return new ArrayList<>(calls);
	}

	public static String format(Object o)
	{
		if (o == null)
			return "null";
		if (o instanceof String)
			return '"' + (String) o + '"';
		if (o.getClass().isArray())
		{
			StringBuilder sb = new StringBuilder("[");
			int length = Array.getLength(o);
			for (int i = 0; i < Math.min(length, 32); i++)
				sb.append(i == 0 ? "" : ", ").append(format(Array.get(o, i)));
			return sb.append(length > 32 ? ", ... " + length + " in all]" : "]").toString();
		}
		if (o instanceof Number || o instanceof Boolean || o instanceof Character)
			return o.toString();
		return o.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(o));
	}
}
