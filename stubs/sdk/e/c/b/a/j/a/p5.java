// Stands in for Google Mobile Ads' obfuscated RewardedVideoAd (e.c.b.a.j.a.p5): its lock (c), listener proxy (d),
// service (a) and context (b); a() shows the loaded video, and none is ever loaded here.
package e.c.b.a.j.a;

import android.content.Context;

public class p5 {
	public final Object c = new Object();
	public final n5 d = new n5();
	public final c5 a = new c5();
	public final Context b;

	public p5(Context context) {
		b = context;
	}

	public void a() {
	}
}
