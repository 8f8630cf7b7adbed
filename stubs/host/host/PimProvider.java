/*
 * Host stand-in for the phone's contacts, calendar, call log, SMS and MMS providers (authorities
 * com.android.contacts, com.android.calendar, call_log, sms, mms), which Robolectric lacks: one SQLite database
 * with the tables and columns the app uses. Queries run the given selection and sort as SQL, inserts return the
 * new row's URI, updates and deletes return counts; photos and MMS parts are served as files. Host.start()
 * registers it; the app and its manifest never ship it.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PimProvider extends ContentProvider
{
	private static final String[] SCHEMA = {
		"CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, account_type TEXT,"
			+ " aggregation_mode INTEGER, deleted INTEGER DEFAULT 0)",
		// a raw contact not joined to another contact is a contact of its own
		"CREATE TRIGGER raw_contact_added AFTER INSERT ON raw_contacts WHEN new.contact_id IS NULL"
			+ " BEGIN UPDATE raw_contacts SET contact_id=new._id WHERE _id=new._id; END",
		"CREATE TRIGGER raw_contact_deleted AFTER DELETE ON raw_contacts BEGIN DELETE FROM data WHERE raw_contact_id=old._id; END",
		"CREATE TABLE data(_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT,"
			+ " data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT,"
			+ " data13 TEXT, data14 TEXT, data15 BLOB, photo_id INTEGER)",
		"CREATE TABLE calendars(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT NOT NULL, account_type TEXT NOT NULL, name TEXT,"
			+ " calendar_displayName TEXT, calendar_color INTEGER)",
		// as the phone's provider does, a calendar takes its events along
		"CREATE TRIGGER calendar_deleted AFTER DELETE ON calendars BEGIN DELETE FROM events WHERE calendar_id=old._id; END",
		"CREATE TABLE events(_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, dtstart INTEGER, dtend INTEGER,"
			+ " duration TEXT, eventLocation TEXT, description TEXT, allDay INTEGER, rrule TEXT, organizer TEXT,"
			+ " eventTimezone TEXT, _sync_id TEXT)",
		"CREATE TABLE reminders(_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER)",
		"CREATE TABLE attendees(_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeEmail TEXT)",
		"CREATE TABLE calls(_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, type INTEGER, duration INTEGER,"
			+ " logtype INTEGER DEFAULT 100)",
		"CREATE TABLE sms(_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, date INTEGER, date_sent INTEGER, body TEXT, type INTEGER,"
			+ " read INTEGER)",
		"CREATE TABLE pdu(_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, date_sent INTEGER, msg_box INTEGER, read INTEGER)",
		"CREATE TABLE addr(_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, address TEXT)",
		"CREATE TABLE part(_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, ct TEXT NOT NULL, _data TEXT, text TEXT)"};

	private static PimProvider current;
	private SQLiteDatabase db;

	/** Registers a new provider (an empty database) for the five authorities, as the phone has them. */
	public static PimProvider register()
	{
		if (current != null)
			current.db.close();
		ProviderInfo info = new ProviderInfo();
		info.authority = "com.android.contacts;com.android.calendar;call_log;sms;mms";
		return current = Robolectric.buildContentProvider(PimProvider.class).create(info).get();
	}

	/** Adds a row as another app on the phone would: values are name, value pairs. Returns the new row's URI. */
	public static String insert(String uri, String[] values)
	{
		ContentValues row = new ContentValues();
		for (int i = 0; i < values.length; i += 2)
			row.put(values[i], values[i + 1]);
		return String.valueOf(RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse(uri), row));
	}

	/** The rows of the table a URI names, one a line, without their empty columns: for a script to print. */
	public static String rows(String uri)
	{
		StringBuilder sb = new StringBuilder();
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(uri), null, null, null, null))
		{
			while (c.moveToNext())
			{
				sb.append('\n');
				for (int i = 0; i < c.getColumnCount(); i++)
					if (!c.isNull(i))
						sb.append(c.getColumnName(i)).append('=').append(c.getType(i) == Cursor.FIELD_TYPE_BLOB
							? Arrays.toString(c.getBlob(i)) : c.getString(i)).append(' ');
			}
		}
		return sb.toString();
	}

	@Override
	public boolean onCreate()
	{
		db = SQLiteDatabase.create(null);
		for (String sql : SCHEMA)
			db.execSQL(sql);
		return true;
	}

	/** The table a URI names: by authority and first path segment; a query part is ignored. */
	private static String table(Uri uri)
	{
		List<String> path = uri.getPathSegments();
		switch (uri.getAuthority())
		{
			case "sms": return "sms";
			case "call_log": return "calls";
			case "mms": return path.isEmpty() ? "pdu" : path.get(0).equals("part") ? "part" : "addr";
			default: return path.get(0);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// An id ending the URI, as in sms/5, is ignored here, so every row matching the selection
		// is reached; the phone's providers keep to that row.
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		long id = db.insertOrThrow(table(uri), null, values);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return db.update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// A raw contact is removed at once with its data here, while the phone's contacts provider
		// only sets deleted=1 unless a sync adapter asks.
		return db.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri)
	{
		// Always null here, unlike the phone's providers, which give the URI's MIME type.
		return null;
	}

	/** contacts/#/display_photo (the contact's) and raw_contacts/#/display_photo (the raw contact's): the photo row's blob. */
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
	{
		List<String> path = uri.getPathSegments();
		if (path.size() != 3 || !path.get(2).equals("display_photo"))
			return super.openAssetFile(uri, mode);
		String owner = path.get(0).equals("contacts") ? "(SELECT _id FROM raw_contacts WHERE contact_id=?)" : "(?)";
		try (Cursor c = db.rawQuery("SELECT data15 FROM data WHERE mimetype='vnd.android.cursor.item/photo' AND data15 IS NOT NULL"
			+ " AND raw_contact_id IN " + owner + " ORDER BY _id LIMIT 1", new String[] {path.get(1)}))
		{
			if (!c.moveToFirst())
				throw new FileNotFoundException(uri.toString());
			File file = new File(getContext().getCacheDir(), "photo-" + path.get(0) + "-" + path.get(1));
			try (FileOutputStream out = new FileOutputStream(file))
			{
				out.write(c.getBlob(0));
			}
			catch (IOException e)
			{
				throw new FileNotFoundException(e.toString());
			}
			return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
		}
	}

	/** mms/part/#: the part's file (_data). */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		try (Cursor c = db.query("part", new String[] {"_data"}, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null))
		{
			if (!table(uri).equals("part") || !c.moveToFirst() || c.isNull(0))
				throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}
}
