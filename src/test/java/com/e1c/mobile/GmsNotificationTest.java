/*
 * Tests push and local notifications: device ids for FCM and GCM, incoming messages that reach the
 * engine at once or are shown when the app is in the background, local notifications scheduled
 * through alarms, and cancelling shown notifications by a key in their JSON data. setUp starts the
 * host and keeps the application context. tearDown clears the Firebase token so that a token set
 * in one test does not carry into the next. The helpers flatten logged PushNotificationService
 * native calls into argument lists.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import engine.EngineLog;
import engine.GmsDevice;
import engine.Host;
import engine.ShadowPushNotificationService;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class GmsNotificationTest
{
	/**
	 * A trigger time in milliseconds far in the future, so these alarms stay pending until the
	 * test fires them.
	 */
	private static final long LATER = 4102444800000L; // 2100-01-01

	private Context app;

	@Before
	public void setUp()
	{
		Host.start();
		app = App.sActivity.getApplicationContext();
	}

	@After
	public void tearDown()
	{
		FirebaseInstanceId.setToken(null);
	}

	private static List<List<Object>> calls(String name)
	{
		List<List<Object>> found = new ArrayList<>();
		for (EngineLog.Call call : EngineLog.calls("PushNotificationService." + name))
			found.add(java.util.Arrays.asList(call.args));
		return found;
	}

	private static List<Object> args(Object... args)
	{
		return java.util.Arrays.asList(args);
	}

	private static Intent opens(Notification notification)
	{
		// Returns the intent that the notification's content PendingIntent would launch.
		return Shadows.shadowOf(notification.contentIntent).getSavedIntent();
	}

	@Test
	public void deviceIdAndIncomingMessagesReachTheEngine() throws Exception
	{
		// With no token, the FCM device id is empty.
		assertEquals("", PushNotificationService.getDeviceID(app, "FCM"));
		FirebaseInstanceId.setToken("fcm-1");
		assertEquals("fcm-1", PushNotificationService.getDeviceID(app, "FCM"));
		// isUseFCM follows the sender asked for most recently: true for FCM here, false for the
		// numeric GCM sender below.
		assertTrue(PushNotificationService.isUseFCM());
		FirebaseInstanceId.setToken(null);
		// GCM has no server to reach: the id stored last is given
		assertEquals("fcm-1", PushNotificationService.getDeviceID(app, "409123"));
		assertFalse(PushNotificationService.isUseFCM());

		// push takes key and value pairs. In the foreground the message goes straight to the
		// engine as base, text, title and data plus two false flags, and nothing is shown.
		GmsDevice.push("text", "Order 17 shipped", "title", "Shop", "base", "base1", "data", "{\"order\":\"17\"}");
		assertEquals(java.util.Collections.singletonList(args("base1", "Order 17 shipped", "Shop", "{\"order\":\"17\"}", false, false)),
			calls("NativeProcessNotification"));
		assertTrue(GmsDevice.shown().isEmpty());
	}

	@Test
	public void messagesWhileTheAppIsAwayAreShownAndOpeningOneHandsItToTheEngine() throws Exception
	{
		GmsDevice.background();
		String chat = "{\"conversationId\":\"0f8fad5b-d9cb-469f-a165-70867728950e\",\"from\":\"Ann\"}";
		String call = "{\"conferenceId\":\"7c9e6679-7425-40de-944b-e07fc1f90ae7\",\"from\":\"Bob\"}";
		GmsDevice.push("text", "Hi", "title", "Ann", "base", "base1", "data", chat);
		Host.idle(5);
		GmsDevice.push("text", "Calling", "base", "base1", "data", call);
		Host.idle(5);
		// A message with neither base nor data is handed over at once with empty base and data, a
		// default title, and its last flag set to true.
		GmsDevice.push("text", "Order 18 shipped", "badge", "x");
		Host.idle(5);
		// A push with no text produces neither a notification nor an engine call.
		GmsDevice.push("title", "No text");

		// only the plain message reaches the engine at once; the chat and the call wait for the user
		assertEquals(java.util.Collections.singletonList(args("", "Order 18 shipped", "Sklad", "", false, true)),
			calls("NativeProcessNotification"));
		List<Notification> shown = GmsDevice.shown();
		assertEquals(3, shown.size());
		// The chat data goes to the messages channel, the call data to the calls channel, and the
		// plain message to the default channel.
		assertEquals("1c_mobile_channel_ecsmessages", shown.get(0).getChannelId());
		assertEquals("1c_mobile_channel_ecscalls", shown.get(1).getChannelId());
		assertEquals("1c_mobile_channel_default", shown.get(2).getChannelId());
		// The plain message's open intent carries no text extra.
		assertNull(opens(shown.get(2)).getStringExtra("text"));
		assertEquals(chat, opens(shown.get(0)).getStringExtra("data"));

		// Opening the chat notification stores it with the engine through NativeStoreNotification
		// rather than processing it.
		GmsDevice.open(0);
		assertEquals(java.util.Collections.singletonList(args("base1", "Hi", "Ann", chat, false)), calls("NativeStoreNotification"));
	}

	@Test
	public void localNotificationsReachTheEngineNowOrWhenTheirAlarmGoesOff()
	{
		// The arguments are text, title, JSON data, base, trigger time in ms, repeat interval in
		// s, sound and id. A trigger of 0 delivers at once, so only the two later notifications
		// set alarms.
		PushNotificationService.addLocalNotification(app, "Stand-up", "Team", "{\"order\":\"1\"}", "base1", 0, 0, "default", 1);
		PushNotificationService.addLocalNotification(app, "Stock-take", "Team", "{\"order\":\"2\"}", "base1", LATER, 0, "default", 2);
		PushNotificationService.addLocalNotification(app, "Hourly check", null, null, "base2", LATER + 1000, 3600, null, 0);
		assertEquals(2, GmsDevice.alarms().size());

		// alarm fires the earliest alarm, at LATER, which hands Stock-take to the engine; local
		// notifications carry true as their fifth argument.
		assertEquals(LATER, GmsDevice.alarm());
		assertEquals(java.util.Arrays.asList(args("base1", "Stand-up", "Team", "{\"order\":\"1\"}", true, false),
			args("base1", "Stock-take", "Team", "{\"order\":\"2\"}", true, false)), calls("NativeProcessNotification"));
		// The hourly notification repeats: 3600 s becomes an interval of 3600000 ms.
		ShadowAlarmManager.ScheduledAlarm hourly = GmsDevice.alarms().get(GmsDevice.alarms().size() - 1);
		assertEquals(LATER + 1000, hourly.getTriggerAtMs());
		assertEquals(3600 * 1000, hourly.getIntervalMs());

		// After cancelLocalNotifications, alarm returns 0 and nothing is shown.
		PushNotificationService.cancelLocalNotifications(app);
		assertEquals(0, GmsDevice.alarm());
		assertTrue(GmsDevice.shown().isEmpty());
	}

	@Test
	public void shownNotificationsAreCancelledByDataKeyOrByTheEnginesCheck()
	{
		GmsDevice.background();
		// In the background each note is shown unless its text or base is empty, which leaves
		// three: Inventory, Delivery and Invoice.
		String[][] notes = {{"Inventory", "{\"order\":\"4\"}", "base1"}, {"Delivery", "{\"order\":\"5\"}", "base2"},
			{"Invoice", "{\"order\":\"6\"}", "base1"}, {"", "{\"order\":\"7\"}", "base1"}, {"Receipt", "{\"order\":\"8\"}", ""}};
		for (String[] n : notes)
		{
			PushNotificationService.addLocalNotification(app, n[0], "Team", n[1], n[2], 0, 0, "default", 1);
			Host.idle(5);
		}
		assertEquals(3, GmsDevice.shown().size());
		Intent open = opens(GmsDevice.shown().get(1));
		assertTrue(open.getBooleanExtra("local", false));
		assertEquals("{\"order\":\"5\"}", open.getStringExtra("data"));

		// Cancels the shown notifications whose data has order equal to 4.
		PushNotificationService.cancelNotifications(app, "order", "4");
		assertArrayEquals(new String[] {"Team: Delivery", "Team: Invoice"}, GmsDevice.notifications());
		// After order 6 of base1 is marked read, the check asks NativeCheckNotification about each
		// remaining notification (5 and 6), and only Invoice is cancelled.
		ShadowPushNotificationService.read("6", "base1");
		PushNotificationService.cancelNotificationsWithCheck(app, "order");

		assertArrayEquals(new String[] {"Team: Delivery"}, GmsDevice.notifications());
		assertEquals(java.util.Arrays.asList(args("5", "base2"), args("6", "base1")), calls("NativeCheckNotification"));
		// None of these local notifications went to the engine for processing; in the background
		// they were only shown.
		assertTrue(calls("NativeProcessNotification").isEmpty());
	}
}
