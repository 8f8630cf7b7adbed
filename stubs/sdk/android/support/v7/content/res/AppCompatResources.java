// Stand-in for appcompat's android.support.v7.content.res.AppCompatResources (support library, not served by
// Maven Central): getDrawable(Context, int) is the framework's own lookup, as it is on API 21+.
package android.support.v7.content.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class AppCompatResources {

	public static Drawable getDrawable(Context context, int resId) {
		return context.getDrawable(resId);
	}
}
