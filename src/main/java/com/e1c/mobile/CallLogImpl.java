/*
 * Reads the device call log for incoming, outgoing and missed calls, newest first. Each row goes
 * to native code through addRecordToResult, with the call type mapped to 0 for outgoing, 1 for
 * incoming and 2 for missed. getAndroidCallType maps those codes the other way into Android type
 * values returned as strings. An optional flag shifts each call date from UTC to the device's zone
 * using CalendarManagerImpl.convertTimeZone.
 */
package com.e1c.mobile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.support.annotation.Keep;

import java.util.TimeZone;

public class CallLogImpl {
    @Keep
    public static void doFindQuery(String callType, long callLogHandle, boolean isDurationDate){
        ContentResolver resolver = App.sActivity.getContentResolver();

        // Only incoming, outgoing and missed calls are selected
        String query;

        if(callType == null){
            query = "(" + CallLog.Calls.TYPE + "='" + CallLog.Calls.INCOMING_TYPE + "'" + " OR " + CallLog.Calls.TYPE + "='" + CallLog.Calls.OUTGOING_TYPE + "'" + " OR " + CallLog.Calls.TYPE + "='" + CallLog.Calls.MISSED_TYPE + "'" + ")";
        }
        else{
            query = callType + " AND (" + CallLog.Calls.TYPE + "='" + CallLog.Calls.INCOMING_TYPE + "'" + " OR " + CallLog.Calls.TYPE + "='" + CallLog.Calls.OUTGOING_TYPE + "'" + " OR " + CallLog.Calls.TYPE + "='" + CallLog.Calls.MISSED_TYPE + "'" + ")";
        }

        // On devices whose manufacturer string contains the vendor name in lower-case or
        // capitalised form, an extra condition on a logtype column is appended to the selection.
        String manufacturer = Build.MANUFACTURER;

        if(manufacturer.contains("samsung") || manufacturer.contains("Samsung")){
            query += " AND logtype='100'";
        }

        String[] projection = new String[]{CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.TYPE, CallLog.Calls.DURATION};
        Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI,
            projection, query, null, CallLog.Calls.DATE+" DESC");

        if(cursor != null){
            if(cursor.moveToFirst()){
                String number;
                long date;
                int duration;
                int callTypeVal;
                // The loop runs getCount() times, starting from the first row positioned above and
                // calling moveToNext after each row.
                for(int i=0;i<cursor.getCount();i++){
                    number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                    date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                    callTypeVal = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                    duration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));

                    // The date is converted only when the caller asks for it; otherwise the stored
                    // value is passed on unchanged.
                    if(isDurationDate){
                        // Converts the call date from UTC to the device's time zone
                        String defaultTimeZone = TimeZone.getDefault().getID();
                        String utcTimeZone = "UTC";
                        date = CalendarManagerImpl.convertTimeZone(date, utcTimeZone, defaultTimeZone);
                    }

                    addRecordToResult(callLogHandle, number, date, convertCallType(callTypeVal), duration);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
    }

    /**
     * Example: internal code 1 gives CallLog.Calls.INCOMING_TYPE, returned as "1". Any value other
     * than 0 or 1 gives the missed type.
     */
    @Keep
    public static String getAndroidCallType(int type){
        int callType;

        // Maps the internal call type to the Android call log type
        switch(type){
            case 0: callType = CallLog.Calls.OUTGOING_TYPE; break;
            case 1: callType = CallLog.Calls.INCOMING_TYPE; break;
            default: callType = CallLog.Calls.MISSED_TYPE; break;
        }

        return String.valueOf(callType);
    }

    /**
     * The inverse of getAndroidCallType for the three selected types. Any other Android type,
     * although the query excludes them, falls back to 0, the outgoing code.
     */
    public static int convertCallType(int type){
        int resultFilter;
        switch(type){
            case CallLog.Calls.OUTGOING_TYPE: resultFilter = 0; break;
            case CallLog.Calls.INCOMING_TYPE: resultFilter = 1; break;
            case CallLog.Calls.MISSED_TYPE: resultFilter = 2; break;
            default : resultFilter = 0;
        }
        return resultFilter;
    }

    native static public void addRecordToResult(long callLogHandle, String number, long date, int type, int duration);
}
