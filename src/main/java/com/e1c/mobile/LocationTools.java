/*
 * Bridges Android location services to native code: it reports filtered location fixes and
 * provider enable/disable events, and manages geofences through Google Play services. Native code
 * creates an instance with its pointer, which is kept in a static field so every listener and the
 * static geofence service can call back through it. Geofences are kept in two places that the code
 * updates together: the in-memory monitoredRegions list, loaded once the API client connects, and
 * the "geofences.dat" preferences, where each region is stored Base64-encoded under its id.
 * Connect, add and remove finish asynchronously and report through NativeOnOperationFinished, with
 * operation type 0 for connecting and 1 for region changes.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.location.zzbh;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import com.kl1c.mobil.sklad.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class LocationTools
{
	/**
	 * Listener handed back to native code for one provider subscription; handlerId identifies it
	 * on the native side and is passed back with each accepted fix.
	 */
	public class LocationChangeHandler implements LocationListener {
		@Keep
		public LocationChangeHandler(long handler) {
			handlerId = handler;
		}

		public void onLocationChanged(Location location) {
			// Set false by stopProvider, so callbacks that arrive after stopping are ignored.
			if (!active) return;
			// A fix is forwarded only when both thresholds are met against the last forwarded fix:
			// with minTimeMillis 5000 and minDistance 50, a fix 6 s later but 30 m away is dropped
			// and lastLocation stays unchanged. When lastLocation is null the fix passes.
			if (lastLocation == null ||
				(location.getTime() - lastLocation.getTime() >= minTimeMillis &&
				location.distanceTo(lastLocation) >= minDistance)) {
				lastLocation = location;
				NativeOnLocationChanged(handlerId, nativePtr, location);
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status,Bundle extras) {
		}

		public float minDistance;
		public long minTimeMillis;
		public boolean active;
		public Location lastLocation;
		public long handlerId;
	}

	/**
	 * Used only for its enable/disable callbacks, which it forwards to native code; location fixes
	 * are ignored.
	 */
	public class ProviderStatusListener implements LocationListener {
		public List<String> providers;

		public ProviderStatusListener() {
			// Takes all providers, enabled or not, once at construction; providers that appear
			// later are not subscribed.
			providers = locationManager.getProviders(false);
		}

		public void onProviderDisabled(String provider) {
			NativeOnProviderStatusChanged(nativePtr, provider, false);
		}

		public void onProviderEnabled(String provider) {
			NativeOnProviderStatusChanged(nativePtr, provider, true);
		}

		public void onLocationChanged(Location location) {
		}

		public void onStatusChanged(String provider, int status,Bundle extras) {
		}
	}

	public class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
		public void onConnectionFailed(ConnectionResult result) {
			// Reports a failed connect as operation type 0, the same type used for a successful
			// connect.
			NativeOnOperationFinished(nativePtr, false, 0);
		}
	}

	/**
	 * Receives geofence transitions through the PendingIntent registered in addMonitoredRegion; it
	 * works without a LocationTools instance, so it reads regions from the preferences file rather
	 * than from monitoredRegions.
	 */
	public static class GeofenceTransitionsIntentService extends IntentService {
		public GeofenceTransitionsIntentService() {
			super("GeofenceTransitionsIntentService");
		}

		@Override
		public void onHandleIntent(Intent intent) {
			GeofencingEvent event = GeofencingEvent.fromIntent(intent);

			String appName = Utils.getAppName(this);

			if (event != null && !event.hasError() &&
				(event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER ||
				 event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_DWELL ||
				 event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT)) {

				for (Geofence geofence:event.getTriggeringGeofences()) {
					String regionId = geofence.getRequestId();
					// Only EXIT counts as exit; ENTER and DWELL both report as entry (exit 0).
					boolean exit = event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER && event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_DWELL;

					SimpleGeofence monitoredRegion = getMonitoredRegion(this, regionId);
					// Regions with no stored entry, or whose entry fails to decode, are skipped.
					if (monitoredRegion == null) continue;
					String presentation = monitoredRegion.getGeofencePresentation();
					String base = monitoredRegion.baseName;

					String format;
					// With the activity present, the event goes to native code and to the
					// notification processor; a system notification is added only when the
					// activity is not started.
					if(App.sActivity != null)
					{
						format = exit ? "IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION" : "IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION";
						String text = Utils.NativeLoadStringWithParam(format, presentation);
						NativeOnGeofenceBorderCrossed(nativePtr, monitoredRegion, exit ? 1 : 0, base);

						PushNotificationService.NativeProcessNotification(base, text, appName, regionId, true, false);

						if (!App.sActivity.started)
						{
							int runId = PushNotificationService.generateNotificationId();
							Intent notificationIntent = new Intent(this, App.class);
							notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							PendingIntent pendingIntent = PendingIntent.getActivity(this, runId, notificationIntent, 0);

							PushNotificationService.showDefaultNotification(this, text, appName, "default", 0, null, pendingIntent, null, runId);
						}
					}
					else
					{
						// Without an activity, native code is not called; the message is built
						// from app resources, and the region details are put into the extras of
						// the intent that opens App.
						String ticker = exit ? getResources().getString(R.string.IDS_LOCATIONMANAGER_EXITGEOFENCE_NOTIFICATION) : getResources().getString(R.string.IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION);
						ticker = ticker + " " + presentation;
						// runId is both the PendingIntent request code and the notification id, so
						// each notification keeps its own intent.
						int runId = PushNotificationService.generateNotificationId();
						Intent notificationIntent = new Intent(this, App.class);
						notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						notificationIntent.putExtra("text", ticker);
						notificationIntent.putExtra("base", base);
						notificationIntent.putExtra("data", regionId);
						notificationIntent.putExtra("local", true);
						notificationIntent.putExtra("runid", runId);
						PendingIntent pendingIntent = PendingIntent.getActivity(this, runId, notificationIntent, 0);
						PushNotificationService.showDefaultNotification(this, ticker, appName, "default", 0, null, pendingIntent, null, runId);
					}
				}
			}
		}
	}

	/**
	 * Stored in preferences through Java serialization, so changing its fields affects how
	 * existing stored entries decode.
	 */
	public static class SimpleGeofence implements Serializable {
		public double latitude;
		public double longitude;
		public float radius;
		public String geofenceId;
		public String geofencePresentation;
		public String geofenceData;
		public String baseName;

		public SimpleGeofence(String gId, double lat, double lon, float rad, String data, String presentation, String base) {
			geofenceId = gId;
			latitude = lat;
			longitude = lon;
			radius = rad;
			geofenceData = data;
			geofencePresentation = presentation;
			baseName = base;
		}

		public Geofence toGeofence() {
			// Builds a zzbh instance for enter and exit transitions that never expires; the id is
			// required because removeGeofences later removes regions by this id.
			if (geofenceId == null)
				throw new IllegalArgumentException("Request ID not set.");
			// Build a new Geofence object.
			return new zzbh(geofenceId, Geofence.GEOFENCE_TRANSITION_ENTER|Geofence.GEOFENCE_TRANSITION_EXIT, (short) 1, latitude, longitude, radius, Geofence.NEVER_EXPIRE, 0, -1);
		}

		@Keep
		public String getGeofenceID() {
			return geofenceId;
		}

		@Keep
		public double getLatitude() {
			return latitude;
		}

		@Keep
		public double getLongitude() {
			return longitude;
		}

		@Keep
		public float getRadius() {
			return radius;
		}

		@Keep
		public String getGeofenceData() {
			return geofenceData;
		}

		@Keep
		public String getGeofencePresentation() {
			return geofencePresentation;
		}
	}

	/**
	 * Orders by geofenceId with String.compareTo, so ids sort lexicographically: "r10" comes
	 * before "r2".
	 */
	public static class RegionComparator implements Comparator<SimpleGeofence> {
		public int compare(SimpleGeofence a, SimpleGeofence b) {
			return a.geofenceId.compareTo(b.geofenceId);
		}
	}

	/**
	 * Static, so the most recently constructed instance sets the pointer that all callbacks use,
	 * including those from the static service.
	 */
	static public long nativePtr;
	public LocationManager locationManager;
	public ProviderStatusListener providerListener;
	public GoogleApiClient apiClient;
	public SharedPreferences geofencePrefs;
	public List<SimpleGeofence> monitoredRegions;
	public List<SimpleGeofence> removedRegions;
	public SimpleGeofence pendingRegion;

	static public native void NativeOnLocationChanged(long handler, long ptr, Location location);

	static public native void NativeOnOperationFinished(long ptr, boolean success, int operationType);
	static public native void NativeOnGeofenceBorderCrossed(long ptr, SimpleGeofence region, int exit, String base);
	static public native void NativeOnProviderStatusChanged(long ptr, String propvider, boolean enabled);

	/**
	 * Reverses encodeGeofence; on an I/O or class-loading error it logs and returns null, which
	 * callers treat as no region.
	 */
	static public SimpleGeofence decodeGeofence(String encodedGeofence) {
		Object result = null;
		try {
			byte[] blob = Base64.decode(encodedGeofence, Base64.DEFAULT);
			ObjectInputStream inStream = new ObjectInputStream(new ByteArrayInputStream(blob));
			result = inStream.readObject();
			inStream.close();
		}
		catch (StreamCorruptedException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return result != null ? (SimpleGeofence)result : null;
	}

	@Keep
	static public SimpleGeofence getMonitoredRegion(Context context, String regionId) {
		// Same preferences file that onConnected loads into monitoredRegions.
		SharedPreferences geofencePrefs = context.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);
		String encodedGeofence = geofencePrefs.getString(regionId, null);
		return encodedGeofence != null ? decodeGeofence(encodedGeofence) : null;
	}

	@SuppressWarnings("getLastKnownLocation")
	@Keep
	public Location getLastLocation(String provider) {
		return locationManager.getLastKnownLocation(provider);
	}

	@Keep
	public String getMostAcurateProvider(boolean enabled) {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		return locationManager.getBestProvider(criteria, enabled);
	}

	@Keep
	public String getMostPowerSavingProvider(boolean enabled) {
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		return locationManager.getBestProvider(criteria, enabled);
	}

	@Keep
	public Object[] getProviders(boolean enabled) {
		// Result entries follow the order of the provider names returned for the same enabled
		// flag.
		List<String> names = locationManager.getProviders(enabled);
		LocationProvider[] result = new LocationProvider[names.size()];
		for (int i=0;i<names.size();i++) {
			result[i] = locationManager.getProvider(names.get(i));
		}
		return result;
	}

	@Keep
	public boolean getProviderEnabled(String provider) {
		return locationManager.isProviderEnabled(provider);
	}

	@SuppressLint("getLastKnownLocation")
	@Keep
	public LocationChangeHandler startProvider(long handler, String provider, double minDistance, double minTime) {
		LocationChangeHandler handle = new LocationChangeHandler(handler);
		Location location = locationManager.getLastKnownLocation(provider);

		handle.minDistance = (float)minDistance;
		// The cast applies before the multiplication, so fractional seconds are dropped: minTime
		// 2.7 gives 2000 ms.
		handle.minTimeMillis = (long)minTime * 1000;
		// Seeding with the last known fix means the first new fix is forwarded only once it clears
		// both thresholds against that fix.
		handle.lastLocation = location;
		handle.active = true;

		// The system is asked for updates at most once per second with no distance filter; the
		// real thresholds are applied in onLocationChanged. For minTime 0.5 the request uses 1000
		// ms while minTimeMillis is 0.
		locationManager.requestLocationUpdates(provider, (long)Math.max(1000.0, minTime * 1000.0), 0, handle);
		return handle;
	}

	@Keep
	public void stopProvider(LocationChangeHandler handler) {
		if (handler != null) {
			locationManager.removeUpdates(handler);
			// Marks the handler inactive so any callback still delivered after removeUpdates is
			// dropped.
			handler.active = false;
			handler.lastLocation = null;
		}
	}

	@Keep
	public void startProviderStatusListener() {
		// One listener is reused across starts, keeping the provider list taken when it was first
		// created.
		if (providerListener == null)
			providerListener = new ProviderStatusListener();

		for (int i=0;i<providerListener.providers.size();i++) {
			// An hourly, 1000 m request keeps the listener registered for status callbacks while
			// asking for few fixes.
			locationManager.requestLocationUpdates(providerListener.providers.get(i), 60 * 60 * 1000, 1000, providerListener);
		}
	}

	@Keep
	public void stopProviderStatusListener() {
		locationManager.removeUpdates(providerListener);
	}

	@Keep
	public boolean getEnabled() {
		// True when either GPS or network is enabled; other providers are not checked.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	@Keep
	public void connectGoogleApiClient() {
		// Without Play services, failure (type 0) is reported at once and apiClient is left as it
		// was.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(App.sActivity) == ConnectionResult.SUCCESS) {
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(App.sActivity);
			builder.addApi(LocationServices.API);
			builder.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
				public void onConnected(Bundle connectionHint) {
					// monitoredRegions is rebuilt from preferences on each connect; entries that
					// fail to decode are left out of the list but stay in preferences.
					monitoredRegions = new ArrayList<SimpleGeofence>();
					geofencePrefs = App.sActivity.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);
					Map<String, ?>allEntries = geofencePrefs.getAll();

					for (Map.Entry<String, ?> entry:allEntries.entrySet()) {
						SimpleGeofence info = decodeGeofence(geofencePrefs.getString(entry.getKey(), null));
						if (info != null) {
							monitoredRegions.add(info);
						}
					}

					NativeOnOperationFinished(nativePtr, true, 0);
				}
				public void onConnectionSuspended(int cause) {}
			});
			builder.addOnConnectionFailedListener(new ConnectionFailedListener());
			apiClient = builder.build();
			apiClient.connect();
		} else NativeOnOperationFinished(nativePtr, false, 0);
	}

	@Keep
	public void disconnectGoogleApiClient() {
		if (apiClient != null && apiClient.isConnected())
			apiClient.disconnect();
		// A null list marks the disconnected state, which the region methods check before doing
		// anything.
		monitoredRegions = null;
	}

	@Keep
	public boolean checkRegionsAddingPossibility(int countOfAddingRegions) {
		// Caps the total at 100 regions: with 97 monitored, adding 3 returns true and adding 4
		// returns false. Returns false while not connected.
		return monitoredRegions != null && countOfAddingRegions <= 100 - monitoredRegions.size();
	}

	@Keep
	public SimpleGeofence[] getMonitoredRegions(String base) {
		List<SimpleGeofence> sortedRegions = new ArrayList<SimpleGeofence>();
		SimpleGeofence[] regions = null;
		if (monitoredRegions != null) {
			for (SimpleGeofence region:monitoredRegions) {
				if (region.baseName.contentEquals(base))
					sortedRegions.add(region);
			}
			Collections.sort(sortedRegions, new RegionComparator());
			regions = new SimpleGeofence[sortedRegions.size()];
			sortedRegions.toArray(regions);
		}
		return regions;
	}

	@Keep
	public void addMonitoredRegion(String gId, double lat, double lon, double rad, String data, String presentation, String base) {
		if (monitoredRegions != null) {
			// pendingRegion is cleared when the add fails and left set when it succeeds.
			pendingRegion = new SimpleGeofence(gId, lat, lon, (float)rad, data, presentation, base);
			final SimpleGeofence region = pendingRegion;

			Intent intent = new Intent(App.sActivity, GeofenceTransitionsIntentService.class);
			// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent for every
			// region, so all geofences deliver to the one service.
			PendingIntent pendingIntent = PendingIntent.getService(App.sActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			GeofencingApi geofencingApi = LocationServices.GeofencingApi;
			// The callback acts on the region captured here, so a second add started before this
			// result arrives does not change which region this one stores.
			geofencingApi.addGeofences(apiClient, Collections.singletonList(region.toGeofence()), pendingIntent).setResultCallback(new ResultCallback() {
				public void onResult(Result r) {
					if (((Status)r).isSuccess()) {
						// Iterating backward keeps the remaining indexes valid while entries with
						// the same id are removed.
						for (int i = monitoredRegions.size() - 1; i >= 0; i--)
							if (monitoredRegions.get(i).geofenceId.equals(region.geofenceId)) monitoredRegions.remove(i);
						monitoredRegions.add(region);

						SharedPreferences.Editor editor = geofencePrefs.edit();
						// The key is the geofence id, so adding an id again replaces the stored
						// entry, as the loop above replaces it in monitoredRegions.
						editor.putString(region.getGeofenceID(), encodeGeofence(region));
						editor.commit();

					} else pendingRegion = null;
					// Native code is notified as operation type 1 whether the add succeeded or
					// not.
					NativeOnOperationFinished(nativePtr, true, 1);
				}
			});
		} else NativeOnOperationFinished(nativePtr, false, 1);
	}

	@Keep
	public void removeMonitoredRegion(String[] regionIds) {
		if (monitoredRegions != null) {
			// The removal callback reads removedRegions when the result arrives, so the field must
			// still hold this call's regions at that time.
			removedRegions = new ArrayList<SimpleGeofence>();
			List<String> ids = new ArrayList<String>();

			for (String regionId:regionIds) {
				for (SimpleGeofence region:monitoredRegions) {
					if (regionId.contentEquals(region.getGeofenceID())) {
						ids.add(regionId);
						removedRegions.add(region);
					}
				}
			}
			removeGeofences(ids);
		} else NativeOnOperationFinished(nativePtr, false, 1);
	}

	@Keep
	public void clearMonitoredRegions(String base) {
		// Collects every region of the given base; a base with no regions ends in a failure
		// report.
		if (monitoredRegions != null) {
			removedRegions = new ArrayList<SimpleGeofence>();
			List<String> ids = new ArrayList<String>();

			for (SimpleGeofence region:monitoredRegions) {
				if (region.baseName.contentEquals(base)) {
					ids.add(region.getGeofenceID());
					removedRegions.add(region);
				}
			}
			removeGeofences(ids);
		} else NativeOnOperationFinished(nativePtr, false, 1);
	}

	@Keep
	public LocationTools(long ptr) {
		nativePtr = ptr;
		// App.sActivity must be set before construction.
		locationManager = (LocationManager)App.sActivity.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Java-serializes the region and Base64-encodes it with DEFAULT flags, which decodeGeofence
	 * reverses; returns null on an I/O error.
	 */
	private String encodeGeofence(SimpleGeofence geofence) {
		String encodedGeofence = null;
		try {
			ByteArrayOutputStream rawStream = new ByteArrayOutputStream();
			ObjectOutputStream objectStream  = new ObjectOutputStream(rawStream);
			objectStream.writeObject(geofence);
			objectStream.close();
			byte objectBytes[] = rawStream.toByteArray();
			encodedGeofence = new String(Base64.encode(objectBytes, Base64.DEFAULT));
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return encodedGeofence;
	}

	/**
	 * Removes the listed ids in one request; on success it deletes each removedRegions entry from
	 * both preferences and monitoredRegions and commits once. An empty list reports failure
	 * without calling the API.
	 */
	public final void removeGeofences(List<String> regionIds) {
		if (regionIds.size() > 0) {
			GeofencingApi geofencingApi = LocationServices.GeofencingApi;
			geofencingApi.removeGeofences(apiClient, regionIds).setResultCallback(new ResultCallback() {
				public void onResult(Result r) {
					if (((Status)r).isSuccess()) {
						SharedPreferences.Editor editor = geofencePrefs.edit();
						for (SimpleGeofence info:removedRegions) {
							// Removal goes by index from indexOf, which matches by identity since
							// SimpleGeofence does not override equals; removedRegions holds the
							// same objects taken from monitoredRegions; an id passed twice is
							// already gone the second time.
							int index = monitoredRegions.indexOf(info);
							editor.remove(info.getGeofenceID());
							if (index >= 0) monitoredRegions.remove(index);
						}
						editor.commit();
					}
					// Reports type 1 whether the removal succeeded or not.
					NativeOnOperationFinished(nativePtr, true, 1);
				}
			});
		} else NativeOnOperationFinished(nativePtr, false, 1);
	}
}
