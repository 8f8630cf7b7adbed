/*
 * Bridges native code to the Android calendar content provider. Static entry points read, create,
 * update and delete calendars, events, reminders and attendees through one cached ContentResolver.
 * Results pass back through opaque long handles, using EventImpl accessors and the native setters
 * declared here. Reading an event fills the handle field by field, then runs separate queries for
 * its reminders, its calendar's account and its attendees. Writing works the other way and, once
 * the event row exists, inserts the child rows keyed by its ID. A static compatibility flag makes
 * non-all-day times go through a UTC conversion in both directions, and lookups report no match
 * with null or false.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.Keep;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@SuppressWarnings("unused")
public class CalendarManagerImpl{
    /**
     * The four nested holders each expose one provider table URI, and every query, insert, update
     * and delete below addresses one of them through these constants.
     */
    @SuppressWarnings("WeakerAccess")
    public static class Calendars {
        public static final Uri contentUri = Uri.parse("content://com.android.calendar/calendars");
    }

    @SuppressWarnings("WeakerAccess")
    public static class Events {
        public static final Uri contentUri = Uri.parse("content://com.android.calendar/events");
    }

    @SuppressWarnings("WeakerAccess")
    public static class Reminders {
        public static final Uri contentUri = Uri.parse("content://com.android.calendar/reminders");
    }

    @SuppressWarnings("WeakerAccess")
    public static class Attendees {
        public static final Uri contentUri = Uri.parse("content://com.android.calendar/attendees");
    }

    /**
     * Filled lazily by getResolver on first use and reused after that; nothing here resets it.
     */
    public static ContentResolver cachedResolver = null;
    /**
     * Read by getEvent, addEvent and updateEvent; when true, times of events that are not all-day
     * are shifted between UTC and the device's default zone on the way in and out.
     */
    public static boolean compatibilityMode = false;

    /**
     * The first call needs App.sActivity to be set; later calls return the cached resolver without
     * touching App.sActivity.
     */
    public static ContentResolver getResolver(){
        if(cachedResolver==null)
            cachedResolver = App.sActivity.getContentResolver();

        return cachedResolver;
    }

    /**
     * Shifts an epoch-millisecond value by the difference between the two zones' offsets, both
     * taken at the instant date. Example: from "UTC" to a zone at +3 hours, offsetDiff is 0 -
     * 10,800,000, so the result is date plus three hours. Unknown zone IDs fall back to GMT, as
     * TimeZone.getTimeZone does.
     */
    public static long convertTimeZone(long date, String fromTimeZone, String toTimeZone){
        TimeZone fromZone = TimeZone.getTimeZone(fromTimeZone);
        TimeZone toZone = TimeZone.getTimeZone(toTimeZone);
        long offsetDiff = (long) fromZone.getOffset(date) - toZone.getOffset(date);
        date -= offsetDiff;
        return date;
    }

    @Keep
    public static boolean calendarEditingSupported(){
        return true;
    }

    /**
     * Sets the shared flag that later getEvent, addEvent and updateEvent calls read; it applies to
     * every event, not to one handle.
     */
    @Keep
    public static void setCompatibilityMode(boolean mode){
        compatibilityMode = mode;
    }

    /**
     * Runs the caller's selection string as-is, with no arguments, against the events table and
     * returns the matching event IDs as strings in ascending start-time order. Returns null, not
     * an empty array, when the cursor is null or has no rows.
     */
    @Keep
    public static String[] findEvents(String query){
        ContentResolver resolver = getResolver();
        Cursor cursor = resolver.query(Events.contentUri, new String[] {
                                        "_id"}, query, null, "dtstart ASC");
        
        String[] calendars = null;
        
        if (cursor != null) {
            if (cursor.moveToFirst()){
                int numRows = cursor.getCount();
                int index = 0;
                
                // The array is sized from the row count only after the cursor is known to be
                // non-empty, so index never runs past it.
                calendars = new String[numRows]; 
                int id = cursor.getColumnIndex("_id");                    
                
                do{       
                    calendars[index++] = String.valueOf(cursor.getLong(id));
                }while (cursor.moveToNext());
            }
            cursor.close();
        }
        
        return calendars;
    }

    /**
     * Loads one event by ID into eventHandle and the owning calendar's account into accountHandle.
     * Returns false only when the query gives no cursor or no row. Reminders, account and
     * attendees each come from a further query, and an empty result there just leaves that part
     * unset.
     */
    @Keep
    public static boolean getEvent(String id, long eventHandle, long accountHandle){
        ContentResolver resolver = getResolver();
        Cursor cursor;

        cursor = resolver.query(Events.contentUri, new String[] {
                "calendar_id","title", "dtstart", "dtend", "eventLocation", "description", "allDay", "rrule", "organizer", "eventTimezone", "duration", "_sync_id" }, "_id=?", new String[]{id}, null);

        // The cursor is closed on this path too, because the method returns before the normal
        // close.
        if(cursor==null || !cursor.moveToFirst()){
            if(cursor!=null)
                cursor.close();
            return false;
        }

        // Kept for the calendars lookup further down, which needs the owning calendar after this
        // cursor is closed.
        long calendarID = cursor.getLong(cursor.getColumnIndex("calendar_id"));
        EventImpl.setGlobalKey(eventHandle, cursor.getString(cursor.getColumnIndex("_sync_id")));
        EventImpl.setSubject(eventHandle, cursor.getString(cursor.getColumnIndex("title")), "title");
        boolean isAllDay = cursor.getInt(cursor.getColumnIndex("allDay")) != 0;
        long dateStart, dateEnd;
        dateStart = cursor.getLong(cursor.getColumnIndex("dtstart"));
        dateEnd = cursor.getLong(cursor.getColumnIndex("dtend"));
        String durationStr = cursor.getString(cursor.getColumnIndex("duration"));

        // The end date is derived from an RFC 2445 duration such as "P1DT2H" when one is present
        if(durationStr!=null){
            int sign = 1;
            int length = durationStr.length();
            int pos = 0;
            long diffMSec = 0;

            // A leading '-' makes the whole duration negative and '+' is skipped. A string that is
            // empty or lacks 'P' after the sign leaves diffMSec at 0, so the end equals the start.
            if (length >= 1){
                char firstChar = durationStr.charAt(0);

                if (firstChar == '-') {
                    sign = -1;
                    pos++;
                } else if (firstChar == '+') {
                    pos++;
                }

                if (length > pos && durationStr.charAt(pos++) == 'P') {
                    int computed = 0;
                    int weeks = 0, days = 0, hours = 0, minutes = 0, seconds = 0;
                    boolean valid = true;

                    // Digits accumulate into computed until a designator stores them; 'T' only
                    // separates date and time parts and leaves computed as it is. Trace "P1DT2H":
                    // days 1, hours 2, so diffMSec is 1000 × 60 × 60 × 26 = 93,600,000. 'M' is
                    // read as minutes wherever it appears.
                    for (int index = pos; index < length; index++) {
                        char c = durationStr.charAt(index);

                        if ('0' <= c && c <= '9') {
                            computed = computed * 10 + c - '0';
                            continue;
                        }

                        if (c == 'W') {
                            weeks = computed;
                        } else if (c == 'H') {
                            hours = computed;
                        } else if (c == 'M') {
                            minutes = computed;
                        } else if (c == 'S') {
                            seconds = computed;
                        } else if (c == 'D') {
                            days = computed;
                        } else if (c == 'T') {
                            continue;
                        } else {
                            // An unknown designator makes the whole duration zero
                            valid = false;
                            break;
                        }

                        // Each stored value resets the accumulator, so the next number starts from
                        // zero.
                        computed = 0;
                    }

                    if (valid) {
                        diffMSec = (long) (sign * 1000) *
                                (60 * (60 * (24 * (7 * weeks + days) + hours) + minutes) + seconds);
                    }
                }
            }

            // When the duration column is non-null it replaces dtend, even if dtend held a value.
            dateEnd = dateStart + diffMSec;
        }
        
        // In compatibility mode non-all-day times are stored in UTC and shown in the local time zone
        if(!isAllDay && compatibilityMode) {
            // The reverse of the shift in addEvent and updateEvent. A value written in
            // compatibility mode therefore reads back as written, as long as the zone offset is
            // the same at both instants: a +3 hour zone loses three hours on write and gains them
            // back here.
            String defaultTimeZone = TimeZone.getDefault().getID();
            String utcTimeZone = "UTC";
            dateStart = convertTimeZone(dateStart, utcTimeZone,defaultTimeZone);
            dateEnd = convertTimeZone(dateEnd, utcTimeZone,defaultTimeZone);
        }

        // Each setter gets the provider column name as its last argument, next to the value.
        EventImpl.setStartDate(eventHandle, dateStart, "dtstart");
        EventImpl.setEndDate(eventHandle, dateEnd, "dtend");
        EventImpl.setLocation(eventHandle, cursor.getString(cursor.getColumnIndex("eventLocation")), "eventLocation");
        EventImpl.setDescription(eventHandle, cursor.getString(cursor.getColumnIndex("description")), "description");
        EventImpl.setAllDay(eventHandle, cursor.getInt(cursor.getColumnIndex("allDay")) != 0, "allDay");

        // Only the FREQ prefix is inspected: DAILY, WEEKLY, MONTHLY and YEARLY map to 1 to 4, and
        // any other rule, or none, maps to 0. Other parts of the rule, such as INTERVAL or COUNT,
        // are not carried into the handle.
        String recRule = cursor.getString(cursor.getColumnIndex("rrule"));
        int recurrence = 0;

        if (recRule != null) {
            if (recRule.startsWith("FREQ=DAILY"))
                recurrence = 1;
            else if (recRule.startsWith("FREQ=WEEKLY"))
                recurrence = 2;
            else if (recRule.startsWith("FREQ=MONTHLY"))
                recurrence = 3;
            else if (recRule.startsWith("FREQ=YEARLY"))
                recurrence = 4;            
        }

        EventImpl.setRecurrence(eventHandle, recurrence, "rrule");
        EventImpl.setOrganizer(eventHandle, cursor.getString(cursor.getColumnIndex("organizer")), "organizer");
        EventImpl.setTimeZone(eventHandle, cursor.getString(cursor.getColumnIndex("eventTimezone")), "eventTimezone");

        // Closed here because the cursor variable is reused for the reminders query.
        cursor.close();

        // setReminders is called only when at least one reminder row exists, so for an event
        // without reminders the handle's reminders are left untouched.
        int[] reminders = null;
        
        cursor = resolver.query(Reminders.contentUri, new String[] {
                "minutes" }, "event_id=?", new String[] { id }, null);
        
        if (cursor != null) {
            if (cursor.moveToFirst()){
                int numRows = cursor.getCount();
                int index = 0;
                
                reminders = new int[numRows]; 
                int min = cursor.getColumnIndex("minutes");
                
                do{       
                    reminders[index++] = cursor.getInt(min);
                }while (cursor.moveToNext());

                EventImpl.setReminders(eventHandle, reminders, "minutes");
            }
            cursor.close();
        }

        // Stays empty if the calendar row is missing. In that case initAccount is not called, and
        // the attendee filter below drops only empty email values.
        String localAccount = "";
        
        cursor = resolver.query(Calendars.contentUri, new String[] {
                "account_name", "account_type" }, "_id=?", new String[] {
                String.valueOf(calendarID) }, null);
            
        if (cursor != null) {
            if (cursor.moveToFirst()){
                localAccount = cursor.getString(cursor.getColumnIndex("account_name"));
                
                initAccount(accountHandle, localAccount, cursor.getString(cursor.getColumnIndex("account_type")));
            }
            
            cursor.close();
        }

        String[] attendees = null;
        
        // Attendees whose email equals the calendar's account name are left out, so the account
        // owner is not listed among the attendees.
        cursor = resolver.query(Attendees.contentUri, new String[] {
                "attendeeEmail" }, "event_id=? AND attendeeEmail<>?", new String[] {id, localAccount}, null);
        
        if (cursor != null) {
            if (cursor.moveToFirst()){
                int numRows = cursor.getCount();
                int index = 0;
                
                attendees = new String[numRows]; 
                int attendeeEmail = cursor.getColumnIndex("attendeeEmail");
                
                do{       
                    attendees[index++] = cursor.getString(attendeeEmail);
                }while (cursor.moveToNext());

                EventImpl.setAttendees(eventHandle, attendees, "attendeeEmail");
            }
            cursor.close();
        }

        return true;    	
    }

    /**
     * Uses the event's own zone name when it is set; a null or empty name falls back to the
     * default zone's display name, not its ID.
     */
    public static String getTimeZoneName(long handle){
        String tzName = EventImpl.getTimeZone(handle);       

        if(tzName==null || tzName.length()==0){
            TimeZone tz = TimeZone.getDefault();
            tzName = tz.getDisplayName();
        }

        return tzName;
    }

    /**
     * Delegates the int-to-rule mapping to EventImpl; addEvent and updateEvent treat a null result
     * as a non-recurring event.
     */
    public static String getRecurrenceRule(long handle){
        String rrule = null;
        int recurrence = EventImpl.getRecurrence(handle);

        rrule = EventImpl.getRecurrenceFromInt(recurrence);
                            
        return rrule;
    }

    /**
     * Inserts an event into the given calendar, then its reminders and attendees. Returns the new
     * event ID as a string, or null when the provider returns no URI or -1.
     */
    @Keep
    public static String addEvent(String calendar, long handle){
        ContentResolver resolver = getResolver();
        Uri uri = null;
        
        // Long.valueOf throws NumberFormatException for a non-numeric calendar ID, before anything
        // is written.
        Long calendarID = Long.valueOf(calendar);
        long startDate, endDate;
        startDate = EventImpl.getStartDate(handle);
        endDate = EventImpl.getEndDate(handle);
        boolean allDay = EventImpl.getAllDay(handle);

        // In compatibility mode non-all-day times are stored in UTC
        if(!allDay && compatibilityMode) {
            // Moves device-local times to UTC: in a zone at +3 hours each time loses three hours
            // here.
            String defaultTimeZone = TimeZone.getDefault().getID();
            String utcTimeZone = "UTC";
            startDate = convertTimeZone(startDate, defaultTimeZone, utcTimeZone);
            endDate = convertTimeZone(endDate, defaultTimeZone, utcTimeZone);
        }

        ContentValues event = new ContentValues();
        event.put("calendar_id", calendarID);
        event.put("title", EventImpl.getSubject(handle));
        event.put("dtstart", startDate);
        String recurrenceRule = getRecurrenceRule(handle);

        // A recurring event gets a duration in whole seconds instead of an end time, and dtend is
        // nulled. For example, 10:00 to 11:30 is 5,400,000 ms, giving "P5400S", and integer
        // division drops any sub-second remainder. getEvent's parser rebuilds dtend from this
        // form.
        if(recurrenceRule!=null){
            event.putNull("dtend");
            event.put("duration", "P" + String.valueOf((endDate-startDate)/1000) + "S");
        }
        else{
            event.putNull("duration");
            event.put("dtend", endDate);
        }

        event.put("eventLocation", EventImpl.getLocation(handle));
        event.put("description", EventImpl.getDescription(handle));
        event.put("allDay", allDay?1:0);
        event.put("rrule", recurrenceRule);
        event.put("organizer", EventImpl.getOrganizer(handle));
        // The zone comes from getTimeZoneName, so an unset zone is stored as the device default's
        // display name.
        event.put("eventTimezone", getTimeZoneName(handle));

        uri = resolver.insert(Events.contentUri, event);
        long id = -1;
        
        // parseId reads the trailing ID of the returned URI; a null URI also maps to -1.
        id = uri == null ? -1 : ContentUris.parseId(uri);

        // Without an event ID no child rows can be linked, so reminders and attendees are skipped.
        if(id==-1)
        return null;

        int[] reminders = EventImpl.getReminders(handle);
        
        // The same ContentValues is reused for each child row. clear() drops the event columns
        // first, so only event_id and the child's own column are inserted, and each insert's
        // result is ignored.
        for(int reminder : reminders){
            event.clear();
            event.put("event_id", id);
            event.put("minutes", reminder);
            resolver.insert(Reminders.contentUri, event);
        }

        String[] attendees = EventImpl.getAttendees(handle);
        
        for(String attendee : attendees){
            event.clear();
            event.put("event_id", id);
            event.put("attendeeEmail", attendee);
            resolver.insert(Attendees.contentUri, event);
        }
        
        return String.valueOf(id);	
    }

    /**
     * Rewrites every event column except calendar_id for the row with this ID, then replaces its
     * reminders and attendees. Nothing is returned, so callers cannot tell whether the row
     * existed.
     */
    @Keep
    public static void updateEvent(String id, long handle){
        ContentResolver resolver = getResolver();
        long startDate, endDate;
        startDate = EventImpl.getStartDate(handle);
        endDate = EventImpl.getEndDate(handle);
        boolean allDay = EventImpl.getAllDay(handle);

        // In compatibility mode non-all-day times are stored in UTC
        if(!allDay && compatibilityMode) {
            String defaultTimeZone = TimeZone.getDefault().getID();
            String utcTimeZone = "UTC";
            startDate = convertTimeZone(startDate, defaultTimeZone, utcTimeZone);
            endDate = convertTimeZone(endDate, defaultTimeZone, utcTimeZone);
        }

        ContentValues event = new ContentValues();
        event.put("title", EventImpl.getSubject(handle));
        event.put("dtstart", startDate);
        String recurrenceRule = getRecurrenceRule(handle);

        if(recurrenceRule!=null){
            event.putNull("dtend");
            event.put("duration", "P" + String.valueOf((endDate-startDate)/1000) + "S");
        }
        else{
            event.putNull("duration");
            event.put("dtend", endDate);
        }

        event.put("eventLocation", EventImpl.getLocation(handle));
        event.put("description", EventImpl.getDescription(handle));
        event.put("allDay", EventImpl.getAllDay(handle)?1:0);
        event.put("rrule", getRecurrenceRule(handle));
        event.put("organizer", EventImpl.getOrganizer(handle));
        event.put("eventTimezone", getTimeZoneName(handle));

        // update returns the number of rows changed. Zero means no event has this ID, and then the
        // child rows are left as they are.
        boolean isSuccess = resolver.update(Events.contentUri, event, "_id=?", new String[] {id}) != 0;

        if(isSuccess){
            // The old reminders are deleted before the new set is inserted, so the event ends up
            // with exactly the handle's reminders rather than a merge; attendees are replaced the
            // same way below.
            resolver.delete(Reminders.contentUri, "event_id=?", new String[] {id});
            int[] reminders = EventImpl.getReminders(handle);
            
            for(int reminder : reminders){
                event.clear();
                // Long.valueOf stores event_id as a number, matching the long that addEvent uses.
                event.put("event_id", Long.valueOf(id));
                event.put("minutes", reminder);
                resolver.insert(Reminders.contentUri, event);
            }

            resolver.delete(Attendees.contentUri, "event_id=?", new String[] {id});
            String[] attendees = EventImpl.getAttendees(handle);
            
            for(String attendee : attendees){
                event.clear();
                event.put("event_id", Long.valueOf(id));
                event.put("attendeeEmail", attendee);
                resolver.insert(Attendees.contentUri, event);
            }
        }
    }

    /**
     * Removes the event row, then any reminder and attendee rows keyed to its ID.
     */
    @Keep
    public static void deleteEvent(String id){
        ContentResolver resolver = getResolver();
        String[] parameters = new String[] {id};
        resolver.delete(Events.contentUri, "_id=?", parameters);
        resolver.delete(Reminders.contentUri, "event_id=?", parameters);
        resolver.delete(Attendees.contentUri, "event_id=?", parameters);	
    }

    /**
     * Implemented natively; the Java side calls them to hand calendar and account values to the
     * objects behind the handles.
     */
    public static native void setCalendarName(long hCalendar, String calendarName, String textStatus);
    public static native void setCalendarColor(long hCalendar, int calendarColor, String intStatus);
    public static native void initAccount(long hAccount, String accountName, String accountType);

    /**
     * Fills hCalendar with the calendar's display name and color and hAccount with its account.
     * Returns true only when a row with this ID exists.
     */
    @Keep
    public static boolean getCalendar(String id, long hAccount, long hCalendar){
        ContentResolver resolver = getResolver();
        Cursor cursor;

        cursor = resolver.query(Calendars.contentUri, new String[] {					
                "account_name", "account_type", "calendar_displayName", "calendar_color" }, "_id=?", new String[]{id}, null);

        // With no cursor there is nothing to close, so it returns at once.
        if(cursor==null){
            return false;    		
        }

        if (cursor.moveToFirst()) {
            setCalendarName(hCalendar, cursor.getString(cursor.getColumnIndex("calendar_displayName")), "calendar_displayName");
            setCalendarColor(hCalendar, cursor.getInt(cursor.getColumnIndex("calendar_color")), "calendar_color");
            initAccount(hAccount, cursor.getString(cursor.getColumnIndex("account_name")), cursor.getString(cursor.getColumnIndex("account_type")));
            cursor.close();
            return true;
        }
        else{
            cursor.close();    		
        }

        return false;
    }

    /**
     * Returns the owning calendar's ID as a string, or null when the event does not exist or the
     * query gives no cursor.
     */
    @Keep
    public static String getEventCalendar(String id){
        ContentResolver resolver = getResolver();
        String calendarID = null;
        Cursor cursor;

        cursor = resolver.query(Events.contentUri, new String[] {
                "calendar_id" }, "_id=?", new String[] { id }, null);

        if(cursor==null){
            return calendarID;
        }

        if (cursor.moveToFirst()) {
            calendarID = String.valueOf(cursor.getLong(cursor.getColumnIndex("calendar_id")));
        }

        if(cursor!=null)
            cursor.close();

        return calendarID;    	
    }

    /**
     * A null name drops the selection, so every calendar's ID is returned; otherwise the name is
     * matched exactly through a bound argument. Returns null when nothing matches.
     */
    @Keep
    public static String[] findCalendarsByName(String calendarName){
        ContentResolver resolver = getResolver();
        Cursor cursor = null;
        
        cursor = resolver.query(Calendars.contentUri,
                new String[] { "_id" },
                calendarName != null ? "calendar_displayName=?" : null,
                calendarName != null ? new String[] { calendarName } : null, null);
        
        String[] calendars = null;
        
        if (cursor != null) {
            if (cursor.moveToFirst()){
                int numRows = cursor.getCount();
                int index = 0;
                
                calendars = new String[numRows]; 
                int id = cursor.getColumnIndex("_id");                    
                
                do{       
                    calendars[index++] = String.valueOf(cursor.getLong(id));
                }while (cursor.moveToNext());
            }
            cursor.close();
        }

        return calendars;
    }

    /**
     * Like findCalendarsByName, but the caller's selection string is used as-is with no arguments;
     * a null query returns every calendar.
     */
    @Keep
    public static String[] findCalendarsByQuery(String query){
        ContentResolver resolver = getResolver();
        Cursor cursor = null;
        
        cursor = resolver.query(Calendars.contentUri, new String[] { "_id" }, query,
                null, null);
        
        String[] calendars = null;
        
        if (cursor != null) {
            if (cursor.moveToFirst()){
                int numRows = cursor.getCount();
                int index = 0;
                
                calendars = new String[numRows]; 
                int id = cursor.getColumnIndex("_id");                    
                
                do{       
                    calendars[index++] = String.valueOf(cursor.getLong(id));
                }while (cursor.moveToNext());
            }
            cursor.close();
        }
        
        return calendars;
    }

    /**
     * Describes the device-only account with "LOCAL" as both name and type, the same pair that
     * getCalendarAccounts adds and getDefaultCalendar creates.
     */
    @Keep
    public static void getLocalCalendarAccount(long hAccount){
        initAccount(hAccount, "LOCAL", "LOCAL");            	
    }

    /**
     * hAccountVector must hold at least getCalendarAccountsNum() handles. There is one per device
     * account in AccountManager order, plus one more at the end when no account is both named and
     * typed LOCAL. Example: with two accounts and no LOCAL one, indexes 0 and 1 are filled from
     * the accounts and "LOCAL" goes to index 2.
     */
    @Keep
    public static void getCalendarAccounts(long hAccountVector[]){
        AccountManager accMgr = AccountManager.get(App.sActivity);
        final Account[] list = accMgr.getAccounts();
        boolean hasLocal = false;

        for(int i=0; i<list.length; ++i){
            String accountName = list[i].name;
            String accountType = list[i].type;

            // Both name and type are matched without regard to case, and once a match is found the
            // flag stays true.
            if(!hasLocal){
                hasLocal = accountName.equalsIgnoreCase("LOCAL") && accountType.equalsIgnoreCase("LOCAL");	
            }

            initAccount(hAccountVector[i], accountName, accountType);
        }

        if(!hasLocal){
            initAccount(hAccountVector[list.length], "LOCAL", "LOCAL");
        }
    }

    /**
     * Counts the same entries that getCalendarAccounts fills, so callers can size the handle array
     * first. For example, two accounts with no LOCAL one give 3.
     */
    @Keep
    public static int getCalendarAccountsNum(){
        AccountManager accMgr = AccountManager.get(App.sActivity);
        final Account[] list = accMgr.getAccounts();
        boolean hasLocal = false;

        for(int i=0; i<list.length; ++i){
            if(!hasLocal){
                hasLocal = list[i].name.equalsIgnoreCase("LOCAL") && list[i].type.equalsIgnoreCase("LOCAL");	
            }
        }

        return list.length + (hasLocal ? 0 : 1);
    }

    /**
     * Sets the display name and color of the calendar with this ID. A NullPointerException is
     * printed and swallowed, so the caller sees no failure.
     */
    @Keep
    public static void updateCalendar(String id, String calendarName, int calendarColor){
        ContentValues calendar = new ContentValues();
        calendar.put("calendar_displayName", calendarName);
        calendar.put("calendar_color", calendarColor);
        try {
            ContentResolver resolver = getResolver();
            resolver.update(Calendars.contentUri, calendar, "_id=?", new String[] {
                    id });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Deletes the calendar row by ID and treats NullPointerException the same way as
     * updateCalendar.
     */
    @Keep
    public static void deleteCalendar(String id){
        try {
            ContentResolver resolver = getResolver();
            resolver.delete(Calendars.contentUri, "_id=?", new String[] {
                    id });
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a calendar under the given account and returns its new ID as a string, or null when
     * the provider returns no URI.
     */
    @Keep
    public static String addCalendar(String accName, String accType, String calName, int calColor){
        ContentResolver resolver = getResolver();
        ContentValues calendar = new ContentValues();
        calendar.put("account_name", accName);
        calendar.put("account_type", accType);
        calendar.put("name", calName);
        calendar.put("calendar_displayName", calName);
        calendar.put("calendar_color", calColor); // Calendar color in ARGB

        // The sync-adapter flag and account parameters make the provider treat the insert as
        // coming from that account's sync adapter, which the calendars table requires for creating
        // calendars.
        Uri calSyncUri = Calendars.contentUri.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_name", accName)
                .appendQueryParameter("account_type", accType)
                .build();

        Uri uri = resolver.insert(calSyncUri, calendar);
        if(uri==null)
            return null;
        long id = ContentUris.parseId(uri);

        return String.valueOf(id);
    }

    /**
     * Picks a calendar ID in two passes and creates a LOCAL calendar when none exists. The first
     * pass orders calendars by _id and takes the first whose account type is not LOCAL, or the
     * lowest _id if all are LOCAL. The second pass prefers whichever calendar holds more events,
     * skipping LOCAL calendars while a non-local one is chosen.
     */
    @Keep
    public static String getDefaultCalendar(){
        ContentResolver resolver = getResolver();
        Cursor cursor;

        cursor = resolver.query(Calendars.contentUri, new String[] {
                "_id", "account_type"}, null, null, "_id ASC");        

        // 0 means no calendar has been chosen yet; the final check uses it to decide whether to
        // create one.
        long calendarID = 0;
        boolean defAccountIsLocal = true;
        // Maps each calendar ID to whether its account type is LOCAL, so the event pass can look
        // it up.
        Map<Long, Boolean> availableCalendars = new HashMap<Long, Boolean>();

        if(cursor!=null && cursor.getCount() > 0){
            int idColumn = cursor.getColumnIndex("_id");
            int typeColumn = cursor.getColumnIndex("account_type");
            cursor.moveToFirst();
            boolean accIsLocal;
            
            do{
                long id = cursor.getLong(idColumn);
                accIsLocal = cursor.getString(typeColumn).equalsIgnoreCase("LOCAL");
                availableCalendars.put(id, accIsLocal);
                
                // Trace with calendar 1 LOCAL and calendar 2 of another type. Row 1 sets
                // calendarID to 1 through the else branch. Row 2 is the first non-local one, so
                // calendarID becomes 2 and defAccountIsLocal becomes false, and later rows change
                // nothing.
                if(!accIsLocal && defAccountIsLocal){
                    defAccountIsLocal = false;
                    calendarID = id;
                }else if(calendarID==0){
                    calendarID = id;
                }
            }while(cursor.moveToNext());
        
            cursor.close();
        }
        else if(cursor!=null)
            cursor.close();

        if(!availableCalendars.isEmpty()){
            cursor = resolver.query(Events.contentUri, new String[] { "calendar_id"}, null, null, "calendar_id ASC");

            if(cursor!=null){
                if(cursor.getCount() > 0){
                    // The chosen calendar's count starts at -1, so its own events bring it to one
                    // less than their real number. Example: calendar 1 is chosen with two events
                    // and calendar 2 has three. After calendar 1, maxEventsCount is 1. Calendar
                    // 2's second event makes 2 > 1, so it takes over, and its third event raises
                    // the count to 3.
                    long maxEventsCount = -1;
                    long calId = 0;
                    long currentEventsCount = 0;
                    int calendarIDColumn = cursor.getColumnIndex("calendar_id");
                    cursor.moveToFirst();
            
                    do{	
                        // Events are sorted by calendar, so the count restarts with each calendar.
                        if(cursor.getLong(calendarIDColumn) != calId)
                            currentEventsCount = 0;
                        calId = cursor.getLong(calendarIDColumn);
                        boolean bAccIsLocal = availableCalendars.get(calId);
            
                        // Once the choice is non-local, events of LOCAL calendars are ignored, so
                        // a local calendar cannot replace a synced one.
                        if(!defAccountIsLocal && bAccIsLocal)
                            continue;
            
                        if(calId==calendarID){
                            maxEventsCount++;
                        }
                        else{
                            currentEventsCount++;
                    
                            if(currentEventsCount>maxEventsCount){
                                maxEventsCount = currentEventsCount;
                                calendarID = calId;
                                // The flag follows the new choice, so switching to a non-local
                                // calendar excludes local ones from then on.
                                defAccountIsLocal = bAccIsLocal;
                            }
                        }
        	
                    }while (cursor.moveToNext());
        	
                }
        
                cursor.close();
            }
        }

        // Reached only when no calendar row exists at all. A black LOCAL calendar is created, and
        // its ID, or null if the insert fails, is returned.
        if(calendarID==0){
            return addCalendar("LOCAL", "LOCAL", "LOCAL", Color.BLACK);
        }

        return String.valueOf(calendarID);    	
    }
}
