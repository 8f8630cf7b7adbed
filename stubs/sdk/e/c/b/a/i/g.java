// Stands in for the obfuscated GCM InstanceID (e.c.b.a.i.g): its context (set once by h) and the scope string
// that GCM registration asks a token for.
package e.c.b.a.i;

import android.content.Context;

public class g {
	public static Context h;
	public static String i = "GCM";

	public static void h(Context context) {
		h = context;
	}
}
