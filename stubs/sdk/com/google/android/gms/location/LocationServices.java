// Stands in for Google Play services' LocationServices: the location Api token and the geofencing service.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {
	public static final Api API = new Api();
	public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
