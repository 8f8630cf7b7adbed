/*
 * The host's part for location, geofencing and notifications: what the phone does around the app, for scripts and
 * tests. A fix from a location provider, a provider switched on or off, the services that the app's PendingIntents
 * started (Android runs them, Robolectric only records them), a push message arriving, the alarm clock going off, the
 * notification shade (what it shows, the user opening an entry), the app going to the background, and the manifest's
 * meta-data.
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.e1c.mobile.App;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;

public class GmsDevice
{
	private static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The location service of the running app (the one LocationTools and geofencing use). */
	private static ShadowLocationManager location()
	{
		return shadowOf((LocationManager) App.sActivity.getSystemService(Context.LOCATION_SERVICE));
	}

	/** A fix from the provider at the time given (ms, on both the clock and the time since boot). */
	public static void fix(String provider, double latitude, double longitude, long time)
	{
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(time);
		location.setElapsedRealtimeNanos(time * 1000000);
		location().simulateLocation(location);
		idle();
	}

	public static void provider(String name, boolean enabled)
	{
		location().setProviderEnabled(name, enabled);
		idle();
	}

	/** Runs the IntentServices started so far, each created and handed its intent; returns how many ran. */
	public static int services() throws ClassNotFoundException
	{
		int count = 0;
		// Each IntentService's onHandleIntent runs here on the calling thread, one service after
		// another. Android runs it on the service's own worker thread.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; count++)
			Robolectric.buildIntentService(Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent)
				.create().handleIntent().destroy();
		idle();
		return count;
	}

	/**
	 * The phone's messaging delivers a push message whose data is the key, value pairs given: as Firebase does, it makes
	 * the service that the manifest declares for com.google.firebase.MESSAGING_EVENT and hands it the message.
	 */
	public static void push(String... data) throws ClassNotFoundException
	{
		Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context().getPackageName());
		for (int i = 0; i < data.length; i += 2)
			intent.putExtra(data[i], data[i + 1]);
		String service = context().getPackageManager().resolveService(intent, 0).serviceInfo.name;
		Robolectric.buildService(Class.forName(service).asSubclass(Service.class), intent).create().startCommand(0, 1).destroy();
		idle();
	}

	/** The alarms set, soonest first. */
	public static List<ShadowAlarmManager.ScheduledAlarm> alarms()
	{
		return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** The alarm clock: the next alarm goes off; returns the time it was set for (0: no alarm is set). */
	public static long alarm()
	{
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
		if (next == null)
			return 0;
		alarms.fireAlarm(next);
		idle();
		return next.getTriggerAtMs();
	}

	private static ShadowNotificationManager shade()
	{
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The notifications shown, oldest first. */
	public static List<Notification> shown()
	{
		return shade().getAllNotifications();
	}

	/** The text of each notification shown, as "title: text". */
	public static String[] notifications()
	{
		List<Notification> shown = shown();
		String[] texts = new String[shown.size()];
		for (int i = 0; i < texts.length; i++)
			texts[i] = shown.get(i).extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
				+ shown.get(i).extras.getCharSequence(Notification.EXTRA_TEXT);
		return texts;
	}

	/**
	 * The user opens notification i: its intent starts App, as Android does (a second instance while the app runs,
	 * else a new process, waiting up to 10 s for engine init).
	 */
	public static App open(int i)
	{
		boolean running = App.sActivity != null;
		Intent intent = shadowOf(shown().get(i).contentIntent).getSavedIntent();
		App app = Robolectric.buildActivity(App.class, intent).setup().get();
		Host.screen = app;
		for (long end = System.currentTimeMillis() + 10000; !running && app.contentGroup == null && System.currentTimeMillis() < end; )
			Host.idle(10);
		return app;
	}

	/** The application's manifest meta-data names the value given, from the next start on (as a build that sets it). */
	public static void metaData(String name, String value)
	{
		ApplicationInfo info = shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).applicationInfo;
		if (info.metaData == null)
			info.metaData = new Bundle();
		info.metaData.putString(name, value);
	}

	/** The user leaves the app: it is stopped (as Instrumentation.callActivityOnStop does) and stays in memory. */
	public static void background()
	{
		// Only onStop is called here. On a phone the activity gets onPause before onStop when the
		// user leaves it.
		App.sActivity.onStop();
		idle();
	}
}
