/*
 * Tests the location code against the device and geofencing services set up through GmsDevice. It
 * covers listing and choosing providers, distance and time limits on location updates, storing
 * geofence regions per base, and how a region crossing reaches the engine or becomes a
 * notification when the app is in the background. setUp starts the host and builds LocationTools
 * with id 7, which comes back as a long in each native callback. connect and add end with
 * Host.idle(0) so their results are logged before the assertions run.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;

import com.google.android.gms.location.GeofencingEvent;

import engine.EngineLog;
import engine.GmsDevice;
import engine.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class GmsLocationTest
{
	private LocationTools tools;

	@Before
	public void setUp()
	{
		Host.start();
		tools = new LocationTools(7);
	}

	/** The arguments of each call of the LocationTools native named. */
	private static List<List<Object>> calls(String name)
	{
		List<List<Object>> found = new ArrayList<>();
		for (EngineLog.Call call : EngineLog.calls("LocationTools." + name))
			found.add(Arrays.asList(call.args));
		return found;
	}

	/**
	 * The expected NativeOnOperationFinished arguments. In the sequences below, connecting logs
	 * operation 0, and each add, remove or clear logs operation 1.
	 */
	private static List<Object> finished(boolean success, int operation)
	{
		return Arrays.<Object>asList(7L, success, operation);
	}

	/**
	 * Region ids in the order getMonitoredRegions returns them.
	 */
	private static String[] ids(LocationTools.SimpleGeofence[] regions)
	{
		String[] ids = new String[regions.length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = regions[i].getGeofenceID();
		return ids;
	}

	private void connect()
	{
		tools.connectGoogleApiClient();
		Host.idle(0);
	}

	private void add(String id, double lat, double lon, String base)
	{
		// Adds a region of radius 200 whose presentation is the id in upper case.
		tools.addMonitoredRegion(id, lat, lon, 200, "", id.toUpperCase(), base);
		Host.idle(0);
	}

	@Test
	public void providersFixesAndProviderStatusReachTheEngine()
	{
		GmsDevice.provider(LocationManager.NETWORK_PROVIDER, true);
		GmsDevice.provider(LocationManager.GPS_PROVIDER, false);
		List<String> enabled = new ArrayList<>();
		// getProviders(true) lists only enabled providers, while getProviders(false) returns all
		// three.
		for (Object p : tools.getProviders(true))
			enabled.add(((LocationProvider) p).getName());
		assertFalse(enabled.contains(LocationManager.GPS_PROVIDER));
		assertTrue(enabled.contains(LocationManager.NETWORK_PROVIDER));
		assertEquals(3, tools.getProviders(false).length);
		// The most accurate enabled provider is network until gps is enabled, and then it is gps.
		assertEquals(LocationManager.NETWORK_PROVIDER, tools.getMostAcurateProvider(true));
		assertTrue(tools.getEnabled());
		GmsDevice.provider(LocationManager.GPS_PROVIDER, true);
		assertEquals(LocationManager.GPS_PROVIDER, tools.getMostAcurateProvider(true));

		// Starts gps updates under handler id 11; the next test shows that 100 is a distance limit
		// in metres and 2 a time limit in seconds.
		LocationTools.LocationChangeHandler handler = tools.startProvider(11, "gps", 100, 2);
		GmsDevice.fix("gps", 55.75, 37.61, 1000);
		assertEquals(55.75, tools.getLastLocation("gps").getLatitude(), 1e-9);
		tools.stopProvider(handler);

		tools.startProviderStatusListener();
		// Only changes made while the status listener is on are reported: the network change is
		// logged, and the gps change after stop is not.
		GmsDevice.provider(LocationManager.NETWORK_PROVIDER, false);
		tools.stopProviderStatusListener();
		GmsDevice.provider(LocationManager.GPS_PROVIDER, false);
		// With both network and gps disabled, getEnabled returns false.
		assertFalse(tools.getEnabled());

		List<EngineLog.Call> fixes = EngineLog.calls("LocationTools.NativeOnLocationChanged");
		assertEquals(1, fixes.size());
		// The first two arguments are handler id 11 and tools id 7.
		assertEquals(Arrays.<Object>asList(11L, 7L), Arrays.asList(fixes.get(0).args).subList(0, 2));
		assertEquals(Collections.singletonList(Arrays.<Object>asList(7L, "network", false)), calls("NativeOnProviderStatusChanged"));
	}

	@Test
	public void fixesTooNearOrTooSoonAreNotReportedAndStopEndsTheUpdates()
	{
		GmsDevice.fix("gps", 55.75, 37.61, 1000); // the last known fix
		LocationTools.LocationChangeHandler handler = tools.startProvider(11, "gps", 100, 2);
		GmsDevice.fix("gps", 55.76, 37.61, 2500); // 1.1 km away, 1.5 s after the last known fix
		GmsDevice.fix("gps", 55.7504, 37.61, 5000); // 45 m away
		// This position is 2.2 km and 7 s from the last known one, so it passes both limits and is
		// the only one reported.
		GmsDevice.fix("gps", 55.77, 37.61, 8000);
		tools.stopProvider(handler);
		// After stopProvider, no further position is reported.
		GmsDevice.fix("gps", 55.80, 37.61, 20000);

		List<EngineLog.Call> fixes = EngineLog.calls("LocationTools.NativeOnLocationChanged");
		assertEquals(1, fixes.size());
		assertEquals(55.77, ((Location) fixes.get(0).args[2]).getLatitude(), 1e-9);
	}

	@Test
	public void regionsAreMonitoredAndACrossingReachesTheEngine() throws Exception
	{
		connect();
		add("store", 55.80, 37.70, "base1");
		add("office", 55.75, 37.61, "base1");
		add("home", 55.70, 37.50, "base2");
		// Only base1's regions are returned, with office listed before store although office was
		// added second.
		assertArrayEquals(new String[] {"office", "store"}, ids(tools.getMonitoredRegions("base1")));
		// With three regions stored, 97 more fit but 98 do not, so the total allowed is 100.
		assertTrue(tools.checkRegionsAddingPossibility(97));
		assertFalse(tools.checkRegionsAddingPossibility(98));

		GmsDevice.fix("gps", 55.7501, 37.6102, 1000);
		// services delivers the pending geofence event caused by the new position; one is
		// expected.
		assertEquals(1, GmsDevice.services());
		EngineLog.Call crossed = EngineLog.calls("LocationTools.NativeOnGeofenceBorderCrossed").get(0);
		assertEquals("office", ((LocationTools.SimpleGeofence) crossed.args[1]).getGeofenceID());
		// The entry transition 0 comes with the region's base. In the foreground the crossing also
		// goes to the engine as a notification to process, and nothing is shown.
		assertEquals(Arrays.<Object>asList(0, "base1"), Arrays.asList(crossed.args).subList(2, 4));
		assertArrayEquals(new Object[] {"base1", "IDS_LOCATIONMANAGER_ENTERGEOFENCE_NOTIFICATION OFFICE", "Sklad", "office", true, false},
			EngineLog.calls("PushNotificationService.NativeProcessNotification").get(0).args);
		assertTrue(GmsDevice.shown().isEmpty());

		// Removing by id and clearing by base both change the stored regions, leaving only store,
		// and the static lookup no longer finds office.
		tools.removeMonitoredRegion(new String[] {"office"});
		Host.idle(0);
		tools.clearMonitoredRegions("base2");
		Host.idle(0);
		assertArrayEquals(new String[] {"store"}, ids(tools.getMonitoredRegions("base1")));
		assertEquals(0, tools.getMonitoredRegions("base2").length);
		assertNull(LocationTools.getMonitoredRegion(App.sActivity, "office"));
		assertEquals(Arrays.asList(finished(true, 0), finished(true, 1), finished(true, 1), finished(true, 1),
			finished(true, 1), finished(true, 1)), calls("NativeOnOperationFinished"));
	}

	@Test
	public void regionsAddedBeforeTheFirstResultAreEachStored()
	{
		connect();
		// Both adds are issued before Host.idle delivers either result, yet each region is stored
		// with its own presentation.
		tools.addMonitoredRegion("office", 55.75, 37.61, 200, "", "OFFICE", "base1");
		tools.addMonitoredRegion("store", 55.80, 37.70, 200, "", "STORE", "base1");
		Host.idle(0);

		assertArrayEquals(new String[] {"office", "store"}, ids(tools.getMonitoredRegions("base1")));
		assertEquals("OFFICE", LocationTools.getMonitoredRegion(App.sActivity, "office").getGeofencePresentation());
	}

	@Test
	public void unknownOrRepeatedIdsAndReconnectingKeepTheRegionsRight()
	{
		// An add before connecting fails with (false, 1). The same id added after connecting is
		// stored only once.
		add("office", 55.75, 37.61, "base1");
		connect();
		add("office", 55.75, 37.61, "base1");
		add("store", 55.80, 37.70, "base1");
		// Removing an unknown id fails, while naming store twice in one call still succeeds.
		tools.removeMonitoredRegion(new String[] {"nowhere"});
		Host.idle(0);
		tools.removeMonitoredRegion(new String[] {"store", "store"});
		Host.idle(0);
		// While disconnected the region list reads null and no region can be added; reconnecting
		// logs operation 0 again and office is listed again.
		tools.disconnectGoogleApiClient();
		assertNull(tools.getMonitoredRegions("base1"));
		assertFalse(tools.checkRegionsAddingPossibility(1));
		connect();

		assertArrayEquals(new String[] {"office"}, ids(tools.getMonitoredRegions("base1")));
		assertEquals(Arrays.asList(finished(false, 1), finished(true, 0), finished(true, 1), finished(true, 1),
			finished(false, 1), finished(true, 1), finished(true, 0)), calls("NativeOnOperationFinished"));
	}

	@Test
	public void crossingsWhileTheAppIsAwayAreShownAsNotifications() throws Exception
	{
		connect();
		add("office", 55.75, 37.61, "base1");
		// In the background a crossing is both sent to the engine and shown as a notification.
		GmsDevice.background();
		GmsDevice.fix("gps", 55.7501, 37.6102, 1000);
		GmsDevice.services();
		assertEquals(1, EngineLog.calls("LocationTools.NativeOnGeofenceBorderCrossed").size());
		assertEquals(1, GmsDevice.shown().size());

		// Host.idle(5) runs before the second position, which takes the device out of the office
		// region.
		Host.idle(5);
		GmsDevice.fix("gps", 55.76, 37.61, 60000);
		App.sActivity = null; // the app's process has ended
		// With no activity the exit crossing is only shown as a notification, and the engine gets
		// no second call.
		GmsDevice.services();
		// An event for an id that is not stored produces neither an engine call nor a
		// notification, so the shown count stays at 2.
		Intent unknown = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, 1)
			.putExtra(GeofencingEvent.EXTRA_IDS, new String[] {"nowhere"});
		Robolectric.buildIntentService(LocationTools.GeofenceTransitionsIntentService.class, unknown).create().handleIntent();

		assertEquals(1, EngineLog.calls("LocationTools.NativeOnGeofenceBorderCrossed").size());
		assertEquals(2, GmsDevice.shown().size());
		Notification left = GmsDevice.shown().get(1);
		assertEquals("Left the area OFFICE", left.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Opening the notification launches an intent that carries the region id as data, the
		// base, and the local flag set to true.
		Intent open = Shadows.shadowOf(left.contentIntent).getSavedIntent();
		assertEquals("office", open.getStringExtra("data"));
		assertEquals("base1", open.getStringExtra("base"));
		assertTrue(open.getBooleanExtra("local", false));
	}
}
