// Stands in for Google Play services' GeofencingEvent: reads the transition and the triggering geofence ids from
// the extras that GeofencingApi fills into the caller's PendingIntent (a test may build such an intent itself).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
	public static final String EXTRA_ERROR = "gms_error_code";
	public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
	public static final String EXTRA_IDS = "com.google.android.location.intent.extra.geofence_list";

	private final Intent intent;

	private GeofencingEvent(Intent intent) {
		this.intent = intent;
	}

	public static GeofencingEvent fromIntent(Intent intent) {
		return intent != null ? new GeofencingEvent(intent) : null;
	}

	public boolean hasError() {
		return intent.getIntExtra(EXTRA_ERROR, -1) != -1;
	}

	public int getGeofenceTransition() {
		return intent.getIntExtra(EXTRA_TRANSITION, -1);
	}

	public List<Geofence> getTriggeringGeofences() {
		List<Geofence> geofences = new ArrayList<Geofence>();
		String[] ids = intent.getStringArrayExtra(EXTRA_IDS);
		if (ids != null) {
			for (final String id : ids)
				geofences.add(() -> id);
		}
		return geofences;
	}
}
