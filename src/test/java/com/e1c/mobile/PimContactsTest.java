/*
 * Drives ContactManagerImpl against a contacts content provider. Engine contacts are built on
 * numbered handles with setter calls, then added as raw contacts, counted, found, read back into
 * other handles, updated and deleted. Reads are checked in the engine calls logged per handle, and
 * writes in the provider's data rows; PimCalendarTest reuses the values and calls helpers. start
 * clears the cached content resolver and the contact manager shadow before each test.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import engine.EngineLog;
import engine.Host;
import engine.ShadowContactManagerImpl;

import host.PimProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PimContactsTest
{
	static final String DATA = "content://com.android.contacts/data";

	@Before
	public void start()
	{
		Host.start();
		ContactManagerImpl.contentResolver = null;
		ShadowContactManagerImpl.reset();
	}

	/** The values of a column in the rows the selection picks, in row order. */
	static List<String> values(String uri, String column, String selection, String... selectionArgs)
	{
		// Ordering by _id keeps the list in the same row order on every query.
		List<String> found = new ArrayList<>();
		try (Cursor c = App.sActivity.getContentResolver().query(Uri.parse(uri), new String[] {column}, selection, selectionArgs, "_id"))
		{
			while (c.moveToNext())
				found.add(c.getString(0));
		}
		return found;
	}

	/** The arguments of the engine calls of that name made for the handle, each call as a string. */
	static List<String> calls(String name, long handle)
	{
		List<String> found = new ArrayList<>();
		// The handle is boxed to a Long, and Long.equals is false for an Integer of the same
		// value, so only calls whose first argument is a Long equal to it match.
		for (EngineLog.Call call : EngineLog.calls(name))
			if (call.args[0].equals(handle))
				found.add(EngineLog.format(call.args));
		return found;
	}

	@Test
	public void contactsAreAddedFoundReadUpdatedAndDeleted()
	{
		// Handles 1 and 2 are engine-side contacts filled before adding. addContact returns the
		// new raw contact id, which the test uses from then on instead of the handle.
		ContactManagerImpl.SetFirstName(1, "Anna", "s");
		ContactManagerImpl.AddPhoneNumberI(1, 1, "+79110000001", "s");
		ContactManagerImpl.AddIMI(1, 1, "SKYPE", "anna.p", "s");
		ContactManagerImpl.SetPhoto(1, new byte[] {1, 2, 3}, "s");
		ContactManagerImpl.SetBirthday(1, 631152000000L, "s");
		long anna = ContactManagerImpl.addContact(1, "anna@example.com", "com.google");
		ContactManagerImpl.SetFirstName(2, "Boris", "s");
		ContactManagerImpl.AddPhoneNumberI(2, 2, "+79110000002", "s");
		long boris = ContactManagerImpl.addContact(2, "localNameAccount", "localTypeAccount");

		assertEquals(2, ContactManagerImpl.getContactsCount());
		assertArrayEquals(new long[] {anna}, ContactManagerImpl.doFindQuery("mimetype='vnd.android.cursor.item/phone_v2'", "data1 LIKE '%02'"));
		// Reading the first contact into handle 3 replays each stored field as the matching engine
		// setter call, with the provider field named in the last argument.
		assertTrue(ContactManagerImpl.getContactData(3, anna));
		assertEquals("[[3, \"Anna\", \"StructuredName.GIVEN_NAME\"]]", calls("ContactManagerImpl.SetFirstName", 3).toString());
		assertEquals("[[3, 1, \"+79110000001\", \"Phone.NUMBER\"]]", calls("ContactManagerImpl.AddPhoneNumberI", 3).toString());
		assertEquals("[[3, 1, \"SKYPE\", \"anna.p\", \"Im.DATA\"]]", calls("ContactManagerImpl.AddIMI", 3).toString());
		assertEquals("[[3, [1, 2, 3], \"Phone.PHOTO\"]]", calls("ContactManagerImpl.SetPhoto", 3).toString());
		assertEquals("[[3, 631152000000, \"Event.START_DATE\"]]", calls("ContactManagerImpl.SetBirthday", 3).toString());

		ContactManagerImpl.SetFirstName(3, "Anya", "s");
		// Only the name was changed, and the phone row keeps its number, as the next query shows.
		ContactManagerImpl.updateContact(3, anna);
		assertEquals("[Anya]", values(DATA, "data2", "mimetype='vnd.android.cursor.item/name' AND raw_contact_id=?", String.valueOf(anna)).toString());
		assertEquals("[+79110000001]", values(DATA, "data1", "mimetype='vnd.android.cursor.item/phone_v2' AND raw_contact_id=?", String.valueOf(anna)).toString());

		ContactManagerImpl.deleteContact(boris);
		assertEquals(1, ContactManagerImpl.getContactsCount());
		// Deleting the raw contact removes its data rows as well.
		assertEquals(0, values(DATA, "_id", "raw_contact_id=?", String.valueOf(boris)).size());
		// An id with no raw contact behind it gives false.
		assertFalse(ContactManagerImpl.getContactData(4, 99));

		AccountManager.get(App.sActivity).addAccountExplicitly(new Account("anna@example.com", "com.google"), null, null);
		ContactManagerImpl.getContactAccounts(5);
		// Each account is logged with its index in the array: the device account first, then the
		// account pair the second contact was added under.
		assertEquals("[[5, 0, \"anna@example.com\", \"com.google\"], [5, 1, \"localNameAccount\", \"localTypeAccount\"]]",
			calls("ContactManagerImpl.InsertAccountToArray", 5).toString());
		ContactManagerImpl.getContactAccount(6, anna);
		assertEquals("[[6, \"anna@example.com\", \"com.google\"]]", calls("ContactManagerImpl.SetContactAccount", 6).toString());
	}

	/** Contact ids and raw contact ids differ on a phone (joined contacts): the engine's ids are raw ones. */
	@Test
	public void aJoinedRawContactIsReadAndUpdatedByItsRawId()
	{
		// Raw contact 1 belongs to contact 7 and raw contact 2 to contact 1, so a lookup of id 1
		// by contact id would find raw 2's photo; the engine must get raw 1's photo [1].
		PimProvider.insert("content://com.android.contacts/raw_contacts", new String[] {"_id", "1", "contact_id", "7"});
		PimProvider.insert("content://com.android.contacts/raw_contacts", new String[] {"_id", "2", "contact_id", "1"});
		for (long raw = 1; raw <= 2; raw++)
		{
			ContentValues photo = new ContentValues();
			photo.put("raw_contact_id", raw);
			photo.put("mimetype", "vnd.android.cursor.item/photo");
			photo.put("data15", new byte[] {(byte) raw});
			App.sActivity.getContentResolver().insert(Uri.parse(DATA), photo);
		}
		ContactManagerImpl.getContactData(11, 1);
		ContactManagerImpl.getContactData(12, 2);
		assertEquals("[[11, [1], \"Phone.PHOTO\"]]", calls("ContactManagerImpl.SetPhoto", 11).toString());
		assertEquals("[[12, [2], \"Phone.PHOTO\"]]", calls("ContactManagerImpl.SetPhoto", 12).toString());

		ContactManagerImpl.SetNote(12, "met in Tver", "s");
		// The note lands on raw_contact_id 2, the id that was passed in.
		ContactManagerImpl.updateContact(12, 2);
		assertEquals("[met in Tver]", values(DATA, "data1", "mimetype='vnd.android.cursor.item/note' AND raw_contact_id=2").toString());
	}

	/** Types outside the maps and custom labels are read into the engine's kinds and written back as they were. */
	@Test
	public void typesAndLabelsOutsideTheMapsSurviveAnUpdate()
	{
		PimProvider.insert("content://com.android.contacts/raw_contacts", new String[] {"deleted", "0"});
		String[][] rows = {
			{"phone_v2", "data1", "+79110000006", "data2", "6"},
			{"phone_v2", "data1", "+79110000007", "data2", "0", "data3", "Dacha"},
			{"email_v2", "data1", "a@example.com", "data2", "0", "data3", "TypeUndefined"},
			{"relation", "data1", "Ivan", "data2", "0", "data3", "Other"}};
		for (String[] row : rows)
		{
			// Builds a flat column/value list. raw_contact_id and mimetype take the first four
			// slots, and the row's pairs after its mimetype suffix are copied from index 4; a
			// 5-element row gives 4 + 4 = 8 slots.
			String[] values = new String[row.length + 3];
			values[0] = "raw_contact_id";
			values[1] = "1";
			values[2] = "mimetype";
			values[3] = "vnd.android.cursor.item/" + row[0];
			System.arraycopy(row, 1, values, 4, row.length - 1);
			PimProvider.insert(DATA, values);
		}
		ContactManagerImpl.getContactData(1, 1);
		// Phone type 6 has no engine kind of its own, so it is read as kind 3, with the raw type 6
		// kept as the last argument.
		assertEquals("[[1, 3, \"+79110000006\", \"Phone.NUMBER\", 6]]", calls("ContactManagerImpl.AddPhoneNumberSpec", 1).toString());
		// Type 0 with the label Dacha arrives as a label-string call instead of a kind.
		assertEquals("[[1, \"Dacha\", \"+79110000007\", \"Phone.NUMBER\"]]", calls("ContactManagerImpl.AddPhoneNumberS", 1).toString());
		// Email type 0 with the label TypeUndefined is read as kind 0 without the label. Relation
		// type 0 labelled Other is read as kind 14.
		assertEquals("[[1, 0, \"a@example.com\", \"Email.DATA\"]]", calls("ContactManagerImpl.AddEmailI", 1).toString());
		assertEquals("[[1, 14, \"Ivan\", \"Relation.NAME\"]]", calls("ContactManagerImpl.AddRelationI", 1).toString());

		ContactManagerImpl.updateContact(1, 1);
		// After the update every data2 and data3 value matches what was inserted, including null
		// for the first phone's data3.
		assertEquals("[6, 0, 0, 0]", values(DATA, "data2", "data1 IS NOT NULL").toString());
		assertEquals("[null, Dacha, TypeUndefined, Other]", values(DATA, "data3", "data1 IS NOT NULL").toString());
	}

	/** A relation without a label (custom or of a type outside the map) and an IM without a protocol are read. */
	@Test
	public void rowsWithoutALabelOrProtocolAreRead()
	{
		PimProvider.insert("content://com.android.contacts/raw_contacts", new String[] {"deleted", "0"});
		// Relation type 11, and type 0 with no data3, both come back through AddRelationS with a
		// null label. The IM with protocol 3 and an empty data5 comes back through AddIMI with a
		// null custom protocol.
		PimProvider.insert(DATA, new String[] {"raw_contact_id", "1", "mimetype", "vnd.android.cursor.item/relation", "data1", "Ivan", "data2", "11"});
		PimProvider.insert(DATA, new String[] {"raw_contact_id", "1", "mimetype", "vnd.android.cursor.item/relation", "data1", "Olga", "data2", "0"});
		PimProvider.insert(DATA, new String[] {"raw_contact_id", "1", "mimetype", "vnd.android.cursor.item/im", "data1", "anna.p", "data2", "3", "data5", ""});
		assertTrue(ContactManagerImpl.getContactData(1, 1));
		assertEquals("[[1, null, \"Ivan\", \"Relation.NAME\"], [1, null, \"Olga\", \"Relation.NAME\"]]",
			calls("ContactManagerImpl.AddRelationS", 1).toString());
		assertEquals("[[1, 3, null, \"anna.p\", \"Im.DATA\"]]", calls("ContactManagerImpl.AddIMI", 1).toString());
	}
}
