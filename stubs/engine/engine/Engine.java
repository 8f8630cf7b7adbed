/*
 * Engine stand-in: what the native engine does through the app's @Keep calls. Engine init builds the root
 * view over the work area, shows it through App.show and lets the splash go; sync() makes the engine's doSync
 * call on a view from a short description, so that a script or a test can lay out views as the engine would.
 */
package engine;

import android.graphics.Color;
import android.graphics.Rect;

import com.e1c.mobile.App;
import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.Utils;

public class Engine
{
	/** The root view that engine init showed. */
	public static UIView root;

	static void init()
	{
		Rect work = Utils.getWorkArea();
		root = (UIView) UIView.create(1);
		sync(root, "bounds=0,0," + work.width() + "," + work.height() + " position=" + work.width() / 2f + ","
			+ work.height() / 2f + " bg=#FFFFFFFF");
		App.show(root);
		root.doSyncChildren(new IView[0]);
	}

	/**
	 * Calls view.doSync with the properties given as space-separated key=value pairs: enabled, visible,
	 * border=color,width, radius, bg=color, bounds=scrollX,scrollY,width,height, position=centerX,centerY, rotation, scale=x,y,
	 * alpha, tint=color, flags, clip, clipChildren; image, when not null, is the content image (a Bitmap).
	 * A view is enabled and visible unless the description says otherwise.
	 */
	public static void sync(IView view, String description, Object image)
	{
		Object[] a = {true, true, true, true, false, 0, 0, false, 0f, false, 0, false, 0f, 0f, 0f, 0f, false, 0f,
			0f, false, 0f, false, 0f, 0f, false, 1f, false, false, 1f, 1f, 0f, 0f, image != null, image, null, false,
			0, 0, 0, 0, 0, false, 0, 0, 0, 0, false, 0, false, false, false, 0f, 0, false, false};
		for (String pair : description.trim().split("\\s+"))
		{
			if (pair.isEmpty())
				continue;
			String key = pair.substring(0, pair.indexOf('='));
			String[] v = pair.substring(key.length() + 1).split(",");
			switch (key)
			{
				case "enabled": set(a, 0, v[0].equals("true")); break;
				case "visible": set(a, 2, v[0].equals("true")); break;
				case "border": set(a, 4, Color.parseColor(v[0]), Integer.parseInt(v[1])); break;
				case "radius": set(a, 7, Float.parseFloat(v[0])); break;
				case "bg": set(a, 9, Color.parseColor(v[0])); break;
				case "bounds": set(a, 11, f(v[0]), f(v[1]), f(v[2]), f(v[3])); break;
				case "position": set(a, 16, f(v[0]), f(v[1])); break;
				case "rotation": set(a, 19, f(v[0])); break;
				case "scale": set(a, 21, f(v[0]), f(v[1])); break;
				case "alpha": set(a, 24, f(v[0])); break;
				case "tint": set(a, 35, Color.parseColor(v[0])); break;
				case "flags": set(a, 46, Integer.parseInt(v[0])); break;
				case "clip": set(a, 48, v[0].equals("true")); break;
				case "clipChildren": set(a, 53, v[0].equals("true")); break;
				default: throw new IllegalArgumentException("unknown view property " + key);
			}
		}
		view.doSync((boolean) a[0], (boolean) a[1], (boolean) a[2], (boolean) a[3], (boolean) a[4], (int) a[5],
			(int) a[6], (boolean) a[7], (float) a[8], (boolean) a[9], (int) a[10], (boolean) a[11], (float) a[12],
			(float) a[13], (float) a[14], (float) a[15], (boolean) a[16], (float) a[17], (float) a[18],
			(boolean) a[19], (float) a[20], (boolean) a[21], (float) a[22], (float) a[23], (boolean) a[24],
			(float) a[25], (boolean) a[26], (boolean) a[27], (float) a[28], (float) a[29], (float) a[30],
			(float) a[31], (boolean) a[32], a[33], (int[]) a[34], (boolean) a[35], (int) a[36], (int) a[37],
			(int) a[38], (int) a[39], (int) a[40], (boolean) a[41], (int) a[42], (int) a[43], (int) a[44],
			(int) a[45], (boolean) a[46], (int) a[47], (boolean) a[48], (boolean) a[49], (boolean) a[50],
			(float) a[51], (int) a[52], (boolean) a[53], (boolean) a[54]);
	}

	public static void sync(IView view, String description)
	{
		sync(view, description, null);
	}

	/** Sets the changed flag at index i and the values after it. */
	private static void set(Object[] a, int i, Object... values)
	{
		a[i] = true;
		System.arraycopy(values, 0, a, i + 1, values.length);
	}

	private static float f(String s)
	{
		return Float.parseFloat(s);
	}
}
