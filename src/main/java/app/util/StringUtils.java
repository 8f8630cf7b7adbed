package app.util;

public class StringUtils
{
	/**
	 * Linear step from base by the distance between from and to; called with base = from, so
	 * t = 0 gives from and t = 1 gives to.
	 */
	public static float lerp(float to, float from, float t, float base)
	{
		// Example: lerp(3, 1, 0.5, 1) = (3 - 1) * 0.5 + 1 = 2.
		return (to - from) * t + base;
	}
}
