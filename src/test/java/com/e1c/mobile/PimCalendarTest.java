/*
 * Drives CalendarManagerImpl and EventImpl against a calendar content provider. Events and
 * calendars are built on numbered engine handles, then added, found by SQL selections, read back
 * into fresh handles, updated and deleted. Results are checked either in provider rows (values) or
 * in the engine calls logged for a handle (calls), both taken from PimContactsTest. start clears
 * the cached resolver and the event shadow, and tearDown turns compatibility mode off and restores
 * the default time zone that one test changes.
 */
package com.e1c.mobile;

import static com.e1c.mobile.PimContactsTest.calls;
import static com.e1c.mobile.PimContactsTest.values;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.graphics.Color;
import android.net.Uri;

import engine.Host;
import engine.ShadowEventImpl;

import host.PimProvider;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PimCalendarTest
{
	static final String EVENTS = "content://com.android.calendar/events";
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void start()
	{
		Host.start();
		CalendarManagerImpl.cachedResolver = null;
		ShadowEventImpl.reset();
	}

	@After
	public void tearDown()
	{
		CalendarManagerImpl.setCompatibilityMode(false);
		TimeZone.setDefault(zone);
	}

	/**
	 * Sets the subject, start and end (in milliseconds) on the engine event at handle, then adds
	 * it to the calendar. It returns what addEvent returns: the new event id, or null when the
	 * provider refuses the row.
	 */
	static String event(long handle, String calendar, String subject, long start, long end)
	{
		EventImpl.setSubject(handle, subject, "k");
		EventImpl.setStartDate(handle, start, "k");
		EventImpl.setEndDate(handle, end, "k");
		return CalendarManagerImpl.addEvent(calendar, handle);
	}

	@Test
	public void eventsAreAddedFoundReadUpdatedAndDeleted()
	{
		String work = CalendarManagerImpl.addCalendar("anna@example.com", "com.google", "Work", Color.BLUE);
		EventImpl.setReminders(1, new int[] {15, 60}, "k");
		EventImpl.setAttendees(1, new String[] {"anna@example.com", "boris@example.com"}, "k");
		EventImpl.setTimeZone(1, "Europe/Moscow", "k");
		String stocktaking = event(1, work, "Stocktaking", 1700000000000L, 1700003600000L);
		EventImpl.setRecurrence(2, 2, "k");
		String delivery = event(2, work, "Weekly delivery", 1700100000000L, 1700101800000L);
		// The recurring event stores a duration instead of an end: 1700101800000 − 1700100000000 =
		// 1,800,000 ms, written as P1800S.
		assertEquals("[P1800S]", values(EVENTS, "duration", "rrule='FREQ=WEEKLY'").toString());

		// Both events start after the bound and come back in the order they were added.
		assertArrayEquals(new String[] {stocktaking, delivery}, CalendarManagerImpl.findEvents("dtstart > 1699999999999"));
		// A selection that matches nothing gives null, not an empty array.
		assertNull(CalendarManagerImpl.findEvents("title='none'"));
		assertTrue(CalendarManagerImpl.getEvent(stocktaking, 10, 11));
		assertEquals("Stocktaking", EventImpl.getSubject(10));
		assertArrayEquals(new int[] {15, 60}, EventImpl.getReminders(10));
		// Two addresses were set, but only the one that differs from the calendar's account name
		// is read back; the update below keeps that single attendee row.
		assertArrayEquals(new String[] {"boris@example.com"}, EventImpl.getAttendees(10));
		// Reading an event also fills the account handle, the third argument of getEvent, with the
		// calendar's account name and type.
		assertEquals("[[11, \"anna@example.com\", \"com.google\"]]", calls("CalendarManagerImpl.initAccount", 11).toString());
		assertTrue(CalendarManagerImpl.getEvent(delivery, 12, 13));
		assertEquals(1700101800000L, EventImpl.getEndDate(12));
		assertEquals(2, EventImpl.getRecurrence(12));
		assertEquals(work, CalendarManagerImpl.getEventCalendar(delivery));

		EventImpl.setSubject(10, "Stocktaking, all stores", "k");
		EventImpl.setReminders(10, new int[] {30}, "k");
		CalendarManagerImpl.updateEvent(stocktaking, 10);
		assertEquals("[Stocktaking, all stores]", values(EVENTS, "title", "_id=?", stocktaking).toString());
		assertEquals("[30]", values("content://com.android.calendar/reminders", "minutes", "event_id=?", stocktaking).toString());
		assertEquals("[boris@example.com]", values("content://com.android.calendar/attendees", "attendeeEmail", "event_id=?", stocktaking).toString());

		CalendarManagerImpl.deleteEvent(delivery);
		assertArrayEquals(new String[] {stocktaking}, CalendarManagerImpl.findEvents(null));
		assertFalse(CalendarManagerImpl.getEvent(delivery, 14, 15));
	}

	@Test
	public void calendarsAreAddedFoundReadUpdatedAndDeleted()
	{
		// With only the provider's LOCAL calendar present, that calendar is the default. Once an
		// account calendar exists, it becomes the default even with no events.
		assertEquals("1", CalendarManagerImpl.getDefaultCalendar());
		assertArrayEquals(new String[] {"1"}, CalendarManagerImpl.findCalendarsByName("LOCAL"));
		String work = CalendarManagerImpl.addCalendar("anna@example.com", "com.google", "Work", Color.BLUE);
		assertArrayEquals(new String[] {work}, CalendarManagerImpl.findCalendarsByQuery("account_type='com.google'"));
		assertEquals(work, CalendarManagerImpl.getDefaultCalendar());

		CalendarManagerImpl.updateCalendar(work, "Office", Color.RED);
		assertTrue(CalendarManagerImpl.getCalendar(work, 20, 21));
		// The last value of each logged call names the provider column the value was read from.
		assertEquals("[[21, \"Office\", \"calendar_displayName\"]]", calls("CalendarManagerImpl.setCalendarName", 21).toString());
		assertEquals("[[21, " + Color.RED + ", \"calendar_color\"]]", calls("CalendarManagerImpl.setCalendarColor", 21).toString());
		assertEquals("[[20, \"anna@example.com\", \"com.google\"]]", calls("CalendarManagerImpl.initAccount", 20).toString());
		CalendarManagerImpl.deleteCalendar(work);
		assertNull(CalendarManagerImpl.findCalendarsByName("Office"));
		assertFalse(CalendarManagerImpl.getCalendar(work, 22, 23));

		AccountManager.get(App.sActivity).addAccountExplicitly(new Account("anna@example.com", "com.google"), null, null);
		// The added device account and LOCAL make two, and the second handle of the array is
		// filled with LOCAL.
		assertEquals(2, CalendarManagerImpl.getCalendarAccountsNum());
		CalendarManagerImpl.getCalendarAccounts(new long[] {30, 31});
		assertEquals("[[31, \"LOCAL\", \"LOCAL\"]]", calls("CalendarManagerImpl.initAccount", 31).toString());
	}

	/** The default is the calendar of an account (not LOCAL) that has the most events. */
	@Test
	public void theDefaultCalendarIsTheBusiestOfAnAccount()
	{
		String home = CalendarManagerImpl.addCalendar("LOCAL", "LOCAL", "Home", Color.BLACK);
		String work = CalendarManagerImpl.addCalendar("anna@example.com", "com.google", "Work", Color.BLUE);
		String team = CalendarManagerImpl.addCalendar("anna@example.com", "com.google", "Team", Color.GREEN);
		String sales = CalendarManagerImpl.addCalendar("anna@example.com", "com.google", "Sales", Color.RED);
		// The counts are home 3, work 2, team 1 and sales 1; home has the most but is LOCAL, so
		// work wins with two.
		for (String calendar : new String[] {home, home, home, work, work, team, sales})
			event(1, calendar, "Delivery", 1700000000000L, 1700003600000L);
		assertEquals(work, CalendarManagerImpl.getDefaultCalendar());
	}

	/** A duration (RFC 2445) sets the end; one that is not a duration adds nothing. */
	@Test
	public void theDurationSetsTheEnd()
	{
		// Each duration is added to the start 1700000000000. P1DT2H is 26 h = 93,600,000 ms,
		// giving 1700093600000; -PT30M subtracts 1,800,000 ms; "+" and "P1X" leave the end equal
		// to the start.
		String[] durations = {"P1DT2H", "-PT30M", "+", "P1X"};
		long[] ends = {1700093600000L, 1699998200000L, 1700000000000L, 1700000000000L};
		for (int i = 0; i < durations.length; i++)
		{
			String uri = PimProvider.insert(EVENTS, new String[] {"calendar_id", "1", "dtstart", "1700000000000", "duration", durations[i]});
			// The event id is the last path segment of the URI that the insert returns.
			assertTrue(CalendarManagerImpl.getEvent(uri.substring(uri.lastIndexOf('/') + 1), 40 + i, 50));
			assertEquals(durations[i], ends[i], EventImpl.getEndDate(40 + i));
		}
	}

	/** In compatibility mode times are stored in UTC and read back in the device's zone. */
	@Test
	public void compatibilityModeStoresUtc()
	{
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
		CalendarManagerImpl.setCompatibilityMode(true);
		String id = event(1, "1", "Delivery", 1700000000000L, 1700003600000L);
		// Europe/Moscow is three hours ahead of UTC, so the stored dtstart is 10,800,000 ms less:
		// 1700000000000 − 10800000 = 1699989200000. Reading it back adds the offset again.
		assertEquals("[1699989200000]", values(EVENTS, "dtstart", null).toString());
		CalendarManagerImpl.getEvent(id, 2, 3);
		assertEquals(1700000000000L, EventImpl.getStartDate(2));
	}

	/** The phone's calendar provider when it takes no row: its insert gives no URI. */
	public static class RefusingProvider extends PimProvider
	{
		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}
	}

	@Test
	public void aRefusedInsertGivesNoId()
	{
		// Registering this provider under the calendar authority makes each insert return null, so
		// adding a calendar and adding an event both give null.
		Robolectric.buildContentProvider(RefusingProvider.class).create("com.android.calendar");
		assertNull(CalendarManagerImpl.addCalendar("anna@example.com", "com.google", "Work", Color.BLUE));
		assertNull(event(1, "1", "Delivery", 1700000000000L, 1700003600000L));
	}
}
