/*
 * Engine stand-in for the string table of com.e1c.mobile.Utils: the engine's strings are not here, so a key
 * comes back as it is (nothing is decoded), followed by its parameter where it has one.
 */
package engine;

import com.e1c.mobile.Utils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Utils.class)
public class ShadowUtils
{
	@Implementation
	protected static String NativeLoadString(String id)
	{
		return id;
	}

	@Implementation
	protected static String NativeLoadStringWithParam(String id, String param)
	{
		return id + " " + param;
	}
}
