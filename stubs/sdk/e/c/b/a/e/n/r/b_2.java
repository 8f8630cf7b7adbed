// Stands in for Google Play services' obfuscated client logger (e.c.b.a.e.n.r.b).
package e.c.b.a.e.n.r;

import android.util.Log;

public class b_2 {
	public static void f1(String message, Throwable error) {
		Log.e("Ads", message, error);
	}
}
