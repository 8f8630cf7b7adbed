// Stands in for Google Mobile Ads' InterstitialAd (obfuscated e.c.b.a.a.f). No ads are served here: every load
// ends, on the main thread, with no fill (error 3), so there is never an ad to show.
package e.c.b.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import e.c.b.a.j.a.j20;

public class f_2 {
	public final j20 a = new j20();
	public String adUnitId;
	private a_2 listener;

	public f_2(Context context) {
	}

	public void c(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void b(a_2 listener) {
		this.listener = listener;
	}

	public void a(c_2 request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null)
				listener.b(c_2.ERROR_CODE_NO_FILL);
		});
	}

	// Shows the loaded ad: none is ever loaded.
	public void e() {
	}
}
