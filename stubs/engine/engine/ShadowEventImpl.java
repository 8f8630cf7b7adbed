/*
 * Engine stand-in for the native event of com.e1c.mobile.EventImpl: an event handle holds what its set calls
 * gave it (as the engine's event object does) and its get calls answer that back; reminders and attendees are
 * empty, never null, until set.
 */
package engine;

import com.e1c.mobile.EventImpl;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EventImpl.class)
public class ShadowEventImpl
{
	private static final Map<Long, Map<String, Object>> events = new HashMap<>();

	/** Forgets every event, as a new engine process would. */
	public static void reset()
	{
		events.clear();
	}

	private static Object get(long event, String field, Object none)
	{
		return events.computeIfAbsent(event, e -> new HashMap<>()).getOrDefault(field, none);
	}

	private static void set(long event, String field, Object value)
	{
		events.computeIfAbsent(event, e -> new HashMap<>()).put(field, value);
	}

	@Implementation protected static void setSubject(long e, String v, String k) { set(e, "subject", v); }
	@Implementation protected static void setDescription(long e, String v, String k) { set(e, "description", v); }
	@Implementation protected static void setLocation(long e, String v, String k) { set(e, "location", v); }
	@Implementation protected static void setOrganizer(long e, String v, String k) { set(e, "organizer", v); }
	@Implementation protected static void setAttendees(long e, String[] v, String k) { set(e, "attendees", v); }
	@Implementation protected static void setTimeZone(long e, String v, String k) { set(e, "timeZone", v); }
	@Implementation protected static void setStartDate(long e, long v, String k) { set(e, "startDate", v); }
	@Implementation protected static void setEndDate(long e, long v, String k) { set(e, "endDate", v); }
	@Implementation protected static void setAllDay(long e, boolean v, String k) { set(e, "allDay", v); }
	@Implementation protected static void setReminders(long e, int[] v, String k) { set(e, "reminders", v); }
	@Implementation protected static void setRecurrence(long e, int v, String k) { set(e, "recurrence", v); }

	@Implementation protected static String getSubject(long e) { return (String) get(e, "subject", null); }
	@Implementation protected static String getDescription(long e) { return (String) get(e, "description", null); }
	@Implementation protected static String getLocation(long e) { return (String) get(e, "location", null); }
	@Implementation protected static String getOrganizer(long e) { return (String) get(e, "organizer", null); }
	@Implementation protected static String[] getAttendees(long e) { return (String[]) get(e, "attendees", new String[0]); }
	@Implementation protected static String getTimeZone(long e) { return (String) get(e, "timeZone", null); }
	@Implementation protected static long getStartDate(long e) { return (Long) get(e, "startDate", 0L); }
	@Implementation protected static long getEndDate(long e) { return (Long) get(e, "endDate", 0L); }
	@Implementation protected static boolean getAllDay(long e) { return (Boolean) get(e, "allDay", false); }
	@Implementation protected static int[] getReminders(long e) { return (int[]) get(e, "reminders", new int[0]); }
	@Implementation protected static int getRecurrence(long e) { return (Integer) get(e, "recurrence", 0); }
}
