package shared.text.format.helper;

/**
 * String helpers for building messages and selections.
 */
public class StringUtils
{
	public static String concat(String first, String second)
	{
		// first must not be null; a null second is appended as the text "null".
		return createBuilder(first).append(second).toString();
	}

	public static StringBuilder createBuilder(String text)
	{
		return new StringBuilder(text);
	}
}
