/*
 * Joins two strings through a StringBuilder seeded with the first; a null first argument throws
 * NullPointerException, and a null second appends "null".
 */
package shared.text.strings.util;

/**
 * String helpers for building messages.
 */
public class StringUtils
{
	public static String concat(String first, String second)
	{
		return newBuilder(first).append(second).toString();
	}

	public static StringBuilder newBuilder(String text)
	{
		return new StringBuilder(text);
	}
}
