/*
 * Exposes the fields of a calendar event held on the native side and addressed by a long handle,
 * through static native getters and setters. Each setter also takes a globalKey string passed
 * along with the value, and setGlobalKey sets that key by itself. The only Java logic turns an
 * integer recurrence kind into an iCalendar FREQ rule.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

public class EventImpl {

    public native static String getSubject(long event);

    public native static void setSubject(long event, String value, String globalKey);

    public native static String getDescription(long event);

    public native static void setDescription(long event, String value, String globalKey);

    public native static String getLocation(long event);

    public native static void setLocation(long event, String value, String globalKey);

    public native static String getOrganizer(long event);

    public native static void setOrganizer(long event, String value, String globalKey);

    public native static String[] getAttendees(long event);

    public native static void setAttendees(long event, String[] value, String globalKey);

    public native static String getTimeZone(long event);

    public native static void setTimeZone(long event, String value, String globalKey);

    public native static long getStartDate(long event);

    public native static void setStartDate(long event, long value, String globalKey);

    public native static long getEndDate(long event);

    public native static void setEndDate(long event, long value, String globalKey);

    public native static boolean getAllDay(long event);

    public native static void setAllDay(long event, boolean value, String globalKey);

    public native static int[] getReminders(long event);

    public native static void setReminders(long event, int[] value, String globalKey);

    public native static int getRecurrence(long event);

    public native static void setRecurrence(long event, int value, String globalKey);

    public @Keep static String getRecurrenceFromInt(int kind) {
        switch (kind) {
        case 1: // DAILY
            return "FREQ=DAILY";
        case 2: // WEEKLY
            return "FREQ=WEEKLY";
        case 3: // MONTHLY
            return "FREQ=MONTHLY";
        case 4: // YEARLY
            return "FREQ=YEARLY";
        default:
            return null;
        }
    }

    public native static void setGlobalKey(long event, String key);

}
