// Stands in for Google Play services' GeofencingApi, handing the watching on to android.location: a passive
// location listener checks each fix against every geofence circle, and a crossing of a watched kind sends the
// caller's PendingIntent filled in with the transition and the geofence id (read back by GeofencingEvent). As with
// the real default trigger, a geofence that the first fix after adding lies inside counts as entered.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.location.zzbh;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GeofencingApi {
	private final Map<String, zzbh> geofences = new LinkedHashMap<String, zzbh>();
	private final Map<String, PendingIntent> intents = new LinkedHashMap<String, PendingIntent>();
	private final Set<String> inside = new HashSet<String>();
	private Context context;
	private LocationManager locationManager;

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			float[] distance = new float[1];
			for (zzbh geofence : geofences.values()) {
				Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.latitude, geofence.longitude, distance);
				boolean in = distance[0] <= geofence.radius;
				if (in == inside.contains(geofence.requestId))
					continue;
				if (in)
					inside.add(geofence.requestId);
				else
					inside.remove(geofence.requestId);
				// Dwell is never sent here; the library sends it after the loitering delay inside.
				int transition = in ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
				if ((geofence.transitionTypes & transition) == 0)
					continue;
				Intent fillIn = new Intent();
				fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
				fillIn.putExtra(GeofencingEvent.EXTRA_IDS, new String[] { geofence.requestId });
				try {
					intents.get(geofence.requestId).send(context, 0, fillIn);
				} catch (PendingIntent.CanceledException e) {
				}
			}
		}
	};

	public PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> list, PendingIntent pendingIntent) {
		LocationManager manager = (LocationManager) client.context.getSystemService(Context.LOCATION_SERVICE);
		// Another location service means another app run (another test): its geofences start empty.
		if (manager != locationManager) {
			geofences.clear();
			intents.clear();
			inside.clear();
			context = client.context;
			locationManager = manager;
			manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, listener, Looper.getMainLooper());
		}
		for (Geofence geofence : list) {
			geofences.put(geofence.getRequestId(), (zzbh) geofence);
			intents.put(geofence.getRequestId(), pendingIntent);
			inside.remove(geofence.getRequestId());
		}
		// Always success here; the library fails with an error status past 100 geofences per app.
		return new PendingResult<Status>(new Status(0));
	}

	public PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> ids) {
		for (String id : ids) {
			geofences.remove(id);
			intents.remove(id);
			inside.remove(id);
		}
		return new PendingResult<Status>(new Status(0));
	}
}
