/*
 * Engine stand-in for the text-field natives of com.e1c.mobile.UIEdit: the engine accepts typed text unless it
 * holds a character that the field refuses (refuse(view, chars)), and answers the field's context menu with the
 * titles and ids given by menu(view, titles, ids) (no menu when none was given).
 */
package engine;

import com.e1c.mobile.UIEdit;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextView;

@Implements(UIEdit.class)
public class ShadowUIEdit extends ShadowTextView
{
	private static final Map<Long, String> refused = new HashMap<>();
	private static final Map<Long, String[]> menuTitles = new HashMap<>();
	private static final Map<Long, int[]> menuIds = new HashMap<>();

	public static void refuse(long nativeView, String chars)
	{
		refused.put(nativeView, chars);
	}

	public static void menu(long nativeView, String[] titles, int[] ids)
	{
		menuTitles.put(nativeView, titles);
		menuIds.put(nativeView, ids);
	}

	@Implementation
	protected static boolean NativeOnFilter(long nativeView, String source, int dstStart, int dstEnd)
	{
		String chars = refused.getOrDefault(nativeView, "");
		for (char c : source.toCharArray())
			if (chars.indexOf(c) >= 0)
				return false;
		return true;
	}

	@Implementation
	protected static String[] NativeGetContextMenuItemsText(long nativeView)
	{
		return menuTitles.get(nativeView);
	}

	@Implementation
	protected static int[] NativeGetContextMenuItemsID(long nativeView)
	{
		return menuIds.get(nativeView);
	}
}
