// Stand-in for appcompat's AppCompatResources under its shrunk name c.b.f.c.a.a: b(Context, int) is
// getDrawable(Context, int), which on API 21+ is the framework's own lookup.
package c.b.f.c.a;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class a_2 {

	public static Drawable b(Context context, int resId) {
		return context.getDrawable(resId);
	}
}
