// Stands in for Google Mobile Ads' obfuscated MobileAds core (e.c.b.a.j.a.k20): started once with the AdMob
// application id (a(Context, String), MobileAds.initialize), and makes the rewarded video ad.
package e.c.b.a.j.a;

import android.content.Context;

public class k20 {
	private static final k20 instance = new k20();

	public String applicationId;

	public static k20 b() {
		return instance;
	}

	public void a(Context context, String applicationId) {
		this.applicationId = applicationId;
	}

	public p5 a(Context context) {
		return new p5(context);
	}
}
