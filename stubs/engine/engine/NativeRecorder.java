/*
 * Engine stand-in (host side): a Robolectric plug-in that writes every call of a native method of the app's
 * own classes to the engine log (EngineLog in the sandbox) before the shadow that answers it runs, or before
 * the default answer (0, false, null) of a native that no shadow answers.
 */
package engine;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.robolectric.pluginapi.MethodHandleDecorator;

public class NativeRecorder implements MethodHandleDecorator
{
	private static final MethodHandle RECORD;

	static
	{
		try
		{
			RECORD = MethodHandles.lookup().findStatic(NativeRecorder.class, "record",
				MethodType.methodType(Object.class, Class.class, String.class, Class.class, boolean.class, Object[].class));
		}
		catch (ReflectiveOperationException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public MethodHandle decorate(Class<?> theClass, String name, MethodType type, boolean isStatic, MethodHandle handle)
	{
		String cls = theClass.getName();
		if (!(cls.startsWith("com.e1c.mobile.") || cls.startsWith("app.") || cls.startsWith("barcode.")) || !isNative(theClass, name, type, isStatic))
			return handle;
		MethodHandle record = MethodHandles.insertArguments(RECORD, 0, theClass, name, type.returnType(), isStatic)
			.asCollector(Object[].class, type.parameterCount());
		if (handle == null)
			return record.asType(type);
		return MethodHandles.foldArguments(handle, record.asType(handle.type().changeReturnType(void.class)));
	}

	/** Natives are told apart in the class as compiled, which the sandbox has not rewritten. */
	private static boolean isNative(Class<?> theClass, String name, MethodType type, boolean isStatic)
	{
		try
		{
			Class<?> original = Class.forName(theClass.getName(), false, NativeRecorder.class.getClassLoader());
			for (Method m : original.getDeclaredMethods())
				if (m.getName().equals(name) && Modifier.isNative(m.getModifiers())
					&& m.getParameterCount() == type.parameterCount() - (isStatic ? 0 : 1))
					return true;
		}
		catch (Throwable ignored)
		{
		}
		return false;
	}

	static Object record(Class<?> theClass, String name, Class<?> returnType, boolean isStatic, Object[] args) throws Throwable
	{
		if (!isStatic)
			args = java.util.Arrays.copyOfRange(args, 1, args.length);
		Class<?> log = Class.forName("engine.EngineLog", true, theClass.getClassLoader());
		log.getMethod("record", String.class, Object[].class).invoke(null, theClass.getSimpleName() + "." + name, args);
		return returnType.isPrimitive() && returnType != void.class
			? MethodHandles.zero(returnType).invoke() : null;
	}
}
