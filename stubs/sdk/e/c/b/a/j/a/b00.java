// Stands in for Google Mobile Ads' obfuscated request converter (e.c.b.a.j.a.b00): request data to its parcel.
package e.c.b.a.j.a;

import android.content.Context;

import com.google.android.gms.internal.ads.zzjj;

public class b00 {
	public static zzjj a(Context context, e20 request) {
		return new zzjj(request.d);
	}
}
