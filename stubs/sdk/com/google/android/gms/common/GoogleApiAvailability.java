// Stands in for Google Play services' GoogleApiAvailability: these stand-ins are the services, so they are present.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	}
}
