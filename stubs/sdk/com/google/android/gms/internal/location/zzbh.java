// Stands in for Google Play services' obfuscated parcelable geofence (zzbh): a circle watched for the given
// transitions. Type, expiry, responsiveness and loitering delay are taken and not used.
package com.google.android.gms.internal.location;

import com.google.android.gms.location.Geofence;

public final class zzbh implements Geofence {
	public final String requestId;
	public final int transitionTypes;
	public final double latitude;
	public final double longitude;
	public final float radius;

	public zzbh(String requestId, int transitionTypes, short type, double latitude, double longitude, float radius,
			long expiration, int responsiveness, int loiteringDelay) {
		this.requestId = requestId;
		this.transitionTypes = transitionTypes;
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
	}

	public String getRequestId() {
		return requestId;
	}
}
