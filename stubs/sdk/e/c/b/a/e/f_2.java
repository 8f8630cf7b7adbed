// Stands in for Google Play services' obfuscated GooglePlayServicesUtil (e.c.b.a.e.f): the availability check.
// The services are these stand-ins, which are always present.
package e.c.b.a.e;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public class f_2 {
	public static int f(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
