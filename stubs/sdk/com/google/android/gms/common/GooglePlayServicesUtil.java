// Stands in for Google Play services' GooglePlayServicesUtil: the availability check. The services are these
// stand-ins, which are always present.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
