// Stands in for Google Mobile Ads' obfuscated rewarded video listener proxy (e.c.b.a.j.a.n5): the app's listener.
package e.c.b.a.j.a;

import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class n5 {
	public RewardedVideoAdListener b;
}
