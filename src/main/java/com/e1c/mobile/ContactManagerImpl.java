/*
 * Copies contacts between the Android contacts provider and a native contact object identified by
 * a long handle. Reads go through getContactData. It queries ContactsContract.Data rows of twelve
 * mimetypes for one raw contact and hands each row to the DataReader registered for its mimetype
 * in dataReaders, and the reader pushes the values to the native side with the Set* and Add*
 * methods. Writes go through addContact or updateContact, which both end in buildInsertOperations:
 * it pulls values back with the Get* natives and inserts one Data row per value in a single
 * applyBatch. Integer types are translated between native indices and Android type codes through
 * the *TypeMap arrays, with findElementType on read and lookupTypeValue on write, and columnFields
 * names the generic data column each kind uses. The static initializer builds dataProjection and
 * dataReaders, so both exist before any read.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.annotation.Keep;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The date formatters here are created without an explicit locale, and this suppression keeps lint
 * from flagging that.
 */
@SuppressLint({"SimpleDateFormat"})
public class ContactManagerImpl {
    // Cached resolver, filled on the first call of getContentResolver and null until then; because
    // it is public and static, a value assigned here directly is used instead of the one from
    // App.sActivity.
    public static ContentResolver contentResolver;

    // Holds one column name of ContactsContract.Data, so that columnFields can be indexed by
    // number both in this class and by the native side through getFieldName.
    public static class ColumnField {
        public String name;

        public ColumnField(String name) {
            this.name = name;
        }
    }

    // Positional table of generic data columns. The same column appears at several indices because
    // each mimetype gives data1 to data15 its own meaning: index 0 (data2) is the given name in
    // name rows but the type code in phone, email, address, IM, website, event and relation rows,
    // and index 2 (data3) is the family name or the custom label. A reader and
    // buildInsertOperations must use the same index for the same value, or the value round-trips
    // into the wrong column.
    public static final ColumnField[] columnFields = {new ColumnField("data2"), new ColumnField("data5"), new ColumnField("data3"), new ColumnField("data7"), new ColumnField("data8"), new ColumnField("data9"), new ColumnField("data1"), new ColumnField("data4"), new ColumnField("data6"), new ColumnField("data1"), new ColumnField("data5"), new ColumnField("data4"), new ColumnField("data1"), new ColumnField("data1"), new ColumnField("data1"), new ColumnField("data1"), new ColumnField("data1"), new ColumnField("data1"), new ColumnField("data1"), new ColumnField("data1"), new ColumnField("data1"), new ColumnField("data15")};
    // In each type map the position is the native type index and the value is the Android type
    // code. Index 0 stands for an undefined type and is written back as Android type 0 with the
    // label TypeUndefined. Because findElementType scans from index 1 and only for non-zero types,
    // a 0 stored at another index, as in phoneTypeMap[5], is reached only through the label check.
    public static final int[] addressTypeMap = {0, 2, 1, 3};
    // Column list for the query in getContactData, filled once by the static initializer; it is
    // still null until class initialization has finished.
    public static String[] dataProjection = null;
    // Order matters. DateFormat.parse(String) may stop before the end of the text and ignore the
    // rest, so each pattern with a time must be tried before its date-only form; otherwise
    // 1990-05-17 10:30:00 would parse as midnight. The last two patterns take dates stored without
    // a year.
    public static final String[] dateFormats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "--MM-dd HH:mm:ss", "--MM-dd"};
    public static final int[] emailTypeMap = {0, 2, 1, 4, 3};
    // Labels indexed by Android event type minus one: type 1 reads as index 0 and type 2 as index
    // 1. The event reader picks the array by isRussianLocale, and buildInsertOperations matches
    // labels case-insensitively against the same array to restore the type number.
    public static final String[] englishEventLabels = {"Anniversary", "Other"};
    public static final int[] imTypeMap = {0, 2, 1, 3};
    // The position in this array is the protocol number stored as text in data5 of an IM row. The
    // IM reader indexes into it, and buildInsertOperations searches it case-insensitively. A
    // service name not in the array is written with protocol -1, and the name itself goes to
    // data6.
    public static final String[] imServiceNames = {"AIM", "MSN", "YAHOO", "SKYPE", "QQ", "GOOGLE TALK", "ICQ", "JABBER", "NETMEETING"};
    // Maps a mimetype string to the reader for rows of that kind; getContactData skips a row whose
    // mimetype has no entry.
    public static HashMap<String, DataReader> dataReaders = null;
    // Example: native index 3 holds 7, which is Phone.TYPE_OTHER; buildInsertOperations checks for
    // that value when it restores a spec type.
    public static final int[] phoneTypeMap = {0, 3, 1, 7, 2, 0, 12, 5, 4, 13, 17};
    // Fourteen entries, indices 0 to 13; the relation reader relies on index 14 falling outside
    // this range.
    public static final int[] relationTypeMap = {0, 8, 5, 9, 13, 2, 3, 6, 14, 10, 7, 1, 4, 12};
    public static final String[] russianEventLabels = {"Юбилей", "Другой"};
    public static final int[] websiteTypeMap = {0, 5, 4, 1, 7, 2, 3, 6};

    // Callback for one Data row. The cursor is already positioned on the row, and getContactData
    // advances it after each call, so a reader must leave its position unchanged. Only the photo
    // reader uses rawContactId.
    public interface DataReader {
        void read(Cursor cursor, long handle, long rawContactId);
    }

    // Returns the index of the Android type in the map, -111 when it is not mapped,
    // and for the default type a value chosen from the custom label.
    public static int findElementType(int type, String label, int defaultType, int[] typeMap) {
        // Only a non-default type is looked up in the map. Example with emailTypeMap {0,2,1,4,3}:
        // type 1 returns 2 because emailTypeMap[2] is 1, and type 9 is in no slot and returns
        // -111.
        if (type != defaultType) {
            for (int i = 1; i < typeMap.length; i++) {
                if (type == typeMap[i]) {
                    return i;
                }
            }
            return -111;
        } else if (typeMap == phoneTypeMap && "IPhone".equals(label)) {
            return 5;
        } else {
            if ("TypeUndefined".equals(label)) {
                return 0;
            }
            return -1;
        }
    }

    // Reverses findElementType for writing, turning a native index into an Android type code.
    // Example: lookupTypeValue(4, 0, emailTypeMap) is 3, while an index of -1, or of 5 or more,
    // returns defaultValue.
    public static int lookupTypeValue(int index, int defaultValue, int[] typeMap) {
        return (index < 0 || index >= typeMap.length) ? defaultValue : typeMap[index];
    }

    public static native void AddAddressI(long handle, int type, Address address, String source);

    public static native void AddAddressS(long handle, String type, Address address, String source);

    public static native void AddEmailI(long handle, int type, String value, String source);

    public static native void AddEmailS(long handle, String type, String value, String source);

    public static native void AddEvent(long handle, String type, long date, String source);

    public static native void AddIMI(long handle, int type, String service, String value, String source);

    public static native void AddIMS(long handle, String type, String service, String value, String source);

    public static native void AddPhoneNumberI(long handle, int type, String value, String source);

    public static native void AddPhoneNumberS(long handle, String type, String value, String source);

    // The phone reader calls this for Android phone types missing from phoneTypeMap. It passes the
    // map index of Phone.TYPE_OTHER as type and the raw Android type as the last argument, which
    // buildInsertOperations later compares with GetElementTypeSpec.
    public static native void AddPhoneNumberSpec(long handle, int type, String value, String source, int specType);

    public static native void AddRelationI(long handle, int type, String value, String source);

    public static native void AddRelationS(long handle, String type, String value, String source);

    public static native void AddURLI(long handle, int type, String value, String source);

    public static native void AddURLS(long handle, String type, String value, String source);

    // The Get* methods take either the contact handle or an element handle from one of the long
    // arrays returned below.
    public static native Address GetAddressElementValue(long element);

    // Each array entry is an element handle for GetAddressElementValue and the type getters;
    // buildInsertOperations writes one Data row per handle.
    public static native long[] GetAddresses(long handle);

    // buildInsertOperations treats Long.MIN_VALUE from this call as no birthday.
    public static native long GetBirthday(long handle);

    public static native String GetDepartment(long handle);

    public static native int GetElementTypeInteger(long element);

    // buildInsertOperations treats -1 as the absence of a stored Android phone type.
    public static native int GetElementTypeSpec(long element);

    public static native String GetElementTypeString(long element);

    public static native String GetElementValue(long element);

    public static native long[] GetEmails(long handle);

    // buildInsertOperations treats Long.MIN_VALUE as an event without a date and skips it.
    public static native long GetEventElementValue(long element);

    public static native long[] GetEvents(long handle);

    public static native String GetFirstName(long handle);

    public static native long[] GetIMs(long handle);

    public static native String GetImElementId(long element);

    public static native String GetImElementImType(long element);

    public static native int GetImElementTypeInteger(long element);

    public static native String GetImElementTypeString(long element);

    public static native String GetJobTitle(long handle);

    public static native String GetLastName(long handle);

    public static native String GetMiddleName(long handle);

    public static native String GetNickName(long handle);

    public static native String GetNote(long handle);

    public static native String GetOrganization(long handle);

    public static native long[] GetPhoneNumbers(long handle);

    public static native String GetPhoneticFirstName(long handle);

    public static native String GetPhoneticLastName(long handle);

    public static native String GetPhoneticMiddleName(long handle);

    public static native byte[] GetPhoto(long handle);

    public static native String GetPrefix(long handle);

    public static native long[] GetRelations(long handle);

    public static native String GetSuffix(long handle);

    public static native long[] GetURLs(long handle);

    // getContactAccounts fills indices 0 up to the device account count, then one more slot for
    // the local account.
    public static native void InsertAccountToArray(long handle, int index, String name, String type);

    // Chooses between the label path when true and the integer type path when false in
    // buildInsertOperations.
    public static native boolean isElementStringType(long element);

    public static native boolean isImElementStringType(long element);

    public static native void SetAccountData(long handle, String name, String type);

    // Called by the event reader for rows of Event.TYPE_BIRTHDAY, with the time in milliseconds
    // parsed in UTC.
    public static native void SetBirthday(long handle, long date, String source);

    public static native void SetContactAccount(long handle, String name, String type);

    public static native void SetDepartment(long handle, String value, String source);

    public static native void SetFirstName(long handle, String value, String source);

    public static native void SetJobTitle(long handle, String value, String source);

    public static native void SetLastName(long handle, String value, String source);

    public static native void SetMiddleName(long handle, String value, String source);

    public static native void SetNickName(long handle, String value, String source);

    public static native void SetNote(long handle, String value, String source);

    public static native void SetOrganization(long handle, String value, String source);

    public static native void SetPhoneticFirstName(long handle, String value, String source);

    public static native void SetPhoneticLastName(long handle, String value, String source);

    public static native void SetPhoneticMiddleName(long handle, String value, String source);

    public static native void SetPhoto(long handle, byte[] photo, String source);

    public static native void SetPrefix(long handle, String value, String source);

    public static native void SetSuffix(long handle, String value, String source);

    static {
        // Builds the projection from every column the readers use. The contains checks keep each
        // column once, so the list ends as mimetype, data2, data5, data3, data7, data8, data9,
        // data6, data4, data1, data15, data10, data14 and photo_id. data10 is read by name in the
        // address reader, so it must stay in the list.
        ArrayList<String> arrayList = new ArrayList<>();
        if (!arrayList.contains("mimetype")) {
            arrayList.add("mimetype");
        }
        if (!arrayList.contains("data2")) {
            arrayList.add("data2");
        }
        if (!arrayList.contains("data5")) {
            arrayList.add("data5");
        }
        if (!arrayList.contains("data3")) {
            arrayList.add("data3");
        }
        if (!arrayList.contains("data7")) {
            arrayList.add("data7");
        }
        if (!arrayList.contains("data8")) {
            arrayList.add("data8");
        }
        if (!arrayList.contains("data9")) {
            arrayList.add("data9");
        }
        if (!arrayList.contains("data6")) {
            arrayList.add("data6");
        }
        if (!arrayList.contains("data4")) {
            arrayList.add("data4");
        }
        if (!arrayList.contains("data1")) {
            arrayList.add("data1");
        }
        if (!arrayList.contains("data1")) {
            arrayList.add("data1");
        }
        if (!arrayList.contains("data5")) {
            arrayList.add("data5");
        }
        if (!arrayList.contains("data4")) {
            arrayList.add("data4");
        }
        if (!arrayList.contains("data1")) {
            arrayList.add("data1");
        }
        if (!arrayList.contains("data15")) {
            arrayList.add("data15");
        }
        if (!arrayList.contains("data3")) {
            arrayList.add("data3");
        }
        if (!arrayList.contains("data2")) {
            arrayList.add("data2");
        }
        if (!arrayList.contains("data1")) {
            arrayList.add("data1");
        }
        if (!arrayList.contains("data3")) {
            arrayList.add("data3");
        }
        if (!arrayList.contains("data2")) {
            arrayList.add("data2");
        }
        if (!arrayList.contains("data1")) {
            arrayList.add("data1");
        }
        if (!arrayList.contains("data7")) {
            arrayList.add("data7");
        }
        if (!arrayList.contains("data8")) {
            arrayList.add("data8");
        }
        if (!arrayList.contains("data9")) {
            arrayList.add("data9");
        }
        if (!arrayList.contains("data10")) {
            arrayList.add("data10");
        }
        if (!arrayList.contains("data4")) {
            arrayList.add("data4");
        }
        if (!arrayList.contains("data3")) {
            arrayList.add("data3");
        }
        if (!arrayList.contains("data2")) {
            arrayList.add("data2");
        }
        if (!arrayList.contains("data3")) {
            arrayList.add("data3");
        }
        if (!arrayList.contains("data2")) {
            arrayList.add("data2");
        }
        if (!arrayList.contains("data1")) {
            arrayList.add("data1");
        }
        if (!arrayList.contains("data5")) {
            arrayList.add("data5");
        }
        if (!arrayList.contains("data3")) {
            arrayList.add("data3");
        }
        if (!arrayList.contains("data2")) {
            arrayList.add("data2");
        }
        if (!arrayList.contains("data1")) {
            arrayList.add("data1");
        }
        if (!arrayList.contains("data2")) {
            arrayList.add("data2");
        }
        if (!arrayList.contains("data1")) {
            arrayList.add("data1");
        }
        if (!arrayList.contains("data3")) {
            arrayList.add("data3");
        }
        if (!arrayList.contains("data3")) {
            arrayList.add("data3");
        }
        if (!arrayList.contains("data2")) {
            arrayList.add("data2");
        }
        if (!arrayList.contains("data1")) {
            arrayList.add("data1");
        }
        if (!arrayList.contains("data14")) {
            arrayList.add("data14");
        }
        if (!arrayList.contains("photo_id")) {
            arrayList.add("photo_id");
        }
        // The array passed in already has the list's size, so toArray fills it and returns it.
        dataProjection = arrayList.toArray(new String[arrayList.size()]);
        dataReaders = new HashMap<>();
        // Each reader looks up its columns by name through getColumnIndex, so the order of
        // dataProjection does not matter, but every column a reader asks for must be in it.
        // getColumnIndex gives -1 for a column outside the projection.
        dataReaders.put("vnd.android.cursor.item/name", new DataReader() {
            @Override
            public void read(Cursor cursor, long handle, long rawContactId) {
                int firstNameIndex = cursor.getColumnIndex(ContactManagerImpl.columnFields[0].name);
                ContactManagerImpl.SetFirstName(handle, cursor.getString(firstNameIndex), "StructuredName.GIVEN_NAME");
                int middleNameIndex = cursor.getColumnIndex(ContactManagerImpl.columnFields[1].name);
                ContactManagerImpl.SetMiddleName(handle, cursor.getString(middleNameIndex), "StructuredName.MIDDLE_NAME");
                int lastNameIndex = cursor.getColumnIndex(ContactManagerImpl.columnFields[2].name);
                ContactManagerImpl.SetLastName(handle, cursor.getString(lastNameIndex), "StructuredName.FAMILY_NAME");
                int phoneticFirstNameIndex = cursor.getColumnIndex(ContactManagerImpl.columnFields[3].name);
                ContactManagerImpl.SetPhoneticFirstName(handle, cursor.getString(phoneticFirstNameIndex), "StructuredName.PHONETIC_GIVEN_NAME");
                int phoneticMiddleNameIndex = cursor.getColumnIndex(ContactManagerImpl.columnFields[4].name);
                ContactManagerImpl.SetPhoneticMiddleName(handle, cursor.getString(phoneticMiddleNameIndex), "StructuredName.PHONETIC_MIDDLE_NAME");
                int phoneticLastNameIndex = cursor.getColumnIndex(ContactManagerImpl.columnFields[5].name);
                ContactManagerImpl.SetPhoneticLastName(handle, cursor.getString(phoneticLastNameIndex), "StructuredName.PHONETIC_FAMILY_NAME");
                // The suffix comes from index 8 (data6) and the prefix from index 7 (data4);
                // buildInsertOperations writes them to the same two indices.
                int suffixIndex = cursor.getColumnIndex(ContactManagerImpl.columnFields[8].name);
                ContactManagerImpl.SetSuffix(handle, cursor.getString(suffixIndex), "StructuredName.SUFFIX");
                int prefixIndex = cursor.getColumnIndex(ContactManagerImpl.columnFields[7].name);
                ContactManagerImpl.SetPrefix(handle, cursor.getString(prefixIndex), "StructuredName.PREFIX");
            }
        });
        // Nickname, note and company all use index 6 (data1), each under its own mimetype, so the
        // mimetype alone tells which meaning data1 has.
        dataReaders.put("vnd.android.cursor.item/nickname", new DataReader() {
            @Override
            public void read(Cursor cursor, long handle, long rawContactId) {
                int columnIndex = cursor.getColumnIndex(ContactManagerImpl.columnFields[6].name);
                ContactManagerImpl.SetNickName(handle, cursor.getString(columnIndex), "Nickname.NAME");
            }
        });
        dataReaders.put("vnd.android.cursor.item/organization", new DataReader() {
            @Override
            public void read(Cursor cursor, long handle, long rawContactId) {
                // Organization reuses index 1 (data5) for the department and index 7 (data4) for
                // the job title, the same columns the name row uses for the middle name and the
                // prefix.
                int companyIndex = cursor.getColumnIndex(ContactManagerImpl.columnFields[6].name);
                ContactManagerImpl.SetOrganization(handle, cursor.getString(companyIndex), "Organization.COMPANY");
                int departmentIndex = cursor.getColumnIndex(ContactManagerImpl.columnFields[1].name);
                ContactManagerImpl.SetDepartment(handle, cursor.getString(departmentIndex), "Organization.DEPARTMENT");
                int titleIndex = cursor.getColumnIndex(ContactManagerImpl.columnFields[7].name);
                ContactManagerImpl.SetJobTitle(handle, cursor.getString(titleIndex), "Organization.TITLE");
            }
        });
        dataReaders.put("vnd.android.cursor.item/note", new DataReader() {
            @Override
            public void read(Cursor cursor, long handle, long rawContactId) {
                ContactManagerImpl.SetNote(handle, cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[6].name)), "Note.NOTE");
            }
        });
        dataReaders.put("vnd.android.cursor.item/photo", new DataReader() {
            @Override
            public void read(Cursor cursor, long handle, long rawContactId) {
                // photo stays null when the stream cannot be opened or read, and SetPhoto is still
                // called, with null.
                byte[] photo = null;
                FileInputStream fileInputStream = null;
                // The photo is read from the raw contact's display_photo stream rather than from
                // the blob in the row.
                Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawContactId), "display_photo");
                try {
                    // openAssetFileDescriptor reports a missing photo with FileNotFoundException,
                    // a subclass of IOException, so the catch below also covers a contact without
                    // a photo. It goes through App.sActivity directly rather than the cached
                    // contentResolver.
                    AssetFileDescriptor descriptor = App.sActivity.getContentResolver().openAssetFileDescriptor(photoUri, "r");
                    fileInputStream = descriptor.createInputStream();
                    // The buffer is sized from the descriptor length, cast to int.
                    byte[] buffer = new byte[((int) descriptor.getLength())];
                    fileInputStream.read(buffer);
                    photo = buffer;
                } catch (IOException e) {
                    // no readable photo: null is passed on
                } finally {
                    // The stream is closed in finally whether or not the read succeeded, and a
                    // failure to close is ignored.
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                        }
                    }
                }
                ContactManagerImpl.SetPhoto(handle, photo, "Phone.PHOTO");
            }
        });
        dataReaders.put("vnd.android.cursor.item/phone_v2", new DataReader() {
            @Override
            public void read(Cursor cursor, long handle, long rawContactId) {
                String label = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[2].name));
                int type = cursor.getInt(cursor.getColumnIndex(ContactManagerImpl.columnFields[0].name));
                // Example: type 2 gives index 4 because phoneTypeMap[4] is 2. Type 0 with the
                // label IPhone gives 5. Type 0 with any other custom label gives -1 and goes to
                // AddPhoneNumberS. Type 9 is absent from the map and gives -111.
                int elementType = ContactManagerImpl.findElementType(type, label, 0, ContactManagerImpl.phoneTypeMap);
                if (elementType != -1) {
                    if (elementType == -111) {
                        // For an Android phone type that has no entry in the map, the contact is
                        // stored under the spec category (the index of Phone.TYPE_OTHER), and the
                        // original Android type is passed along as specType so it can be restored
                        // on write.
                        int specType = ContactManagerImpl.findElementType(Phone.TYPE_OTHER, label, 0, ContactManagerImpl.phoneTypeMap);
                        String number = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[6].name));
                        // Example with type 9: the lookup of Phone.TYPE_OTHER finds 7 at
                        // phoneTypeMap[3], so the number is filed under index 3 and 9 travels as
                        // the last argument.
                        ContactManagerImpl.AddPhoneNumberSpec(handle, specType, number, "Phone.NUMBER", type);
                    } else {
                        String number = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[6].name));
                        ContactManagerImpl.AddPhoneNumberI(handle, elementType, number, "Phone.NUMBER");
                    }
                } else {
                    String number = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[6].name));
                    // The label is passed as stored, so it is null when the row has type 0 and no
                    // label.
                    ContactManagerImpl.AddPhoneNumberS(handle, label, number, "Phone.NUMBER");
                }
            }
        });
        dataReaders.put("vnd.android.cursor.item/email_v2", new DataReader() {
            @Override
            public void read(Cursor cursor, long handle, long rawContactId) {
                String label = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[2].name));
                int type = cursor.getInt(cursor.getColumnIndex(ContactManagerImpl.columnFields[0].name));
                // Email keeps the address at index 9 (data1). Example: type 4 gives index 3
                // because emailTypeMap[3] is 4.
                int elementType = ContactManagerImpl.findElementType(type, label, 0, ContactManagerImpl.emailTypeMap);
                if (elementType != -1) {
                    String email = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[9].name));
                    ContactManagerImpl.AddEmailI(handle, elementType, email, "Email.DATA");
                    return;
                }
                String email = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[9].name));
                ContactManagerImpl.AddEmailS(handle, label, email, "Email.DATA");
            }
        });
        dataReaders.put("vnd.android.cursor.item/postal-address_v2", new DataReader() {
            @Override
            public void read(Cursor cursor, long handle, long rawContactId) {
                // Only locality, admin area, postal code, country and thoroughfare are filled,
                // from data7, data8, data9, data10 and data4. buildInsertOperations writes the
                // same five fields back to the same columns, so any other Address field is lost on
                // a round trip.
                Address address = new Address(null);
                int localityIndex = cursor.getColumnIndex(ContactManagerImpl.columnFields[3].name);
                address.setLocality(cursor.getString(localityIndex));
                int adminAreaIndex = cursor.getColumnIndex(ContactManagerImpl.columnFields[4].name);
                address.setAdminArea(cursor.getString(adminAreaIndex));
                int postalCodeIndex = cursor.getColumnIndex(ContactManagerImpl.columnFields[5].name);
                address.setPostalCode(cursor.getString(postalCodeIndex));
                int countryIndex = cursor.getColumnIndex("data10");
                address.setCountryName(cursor.getString(countryIndex));
                int streetIndex = cursor.getColumnIndex(ContactManagerImpl.columnFields[7].name);
                address.setThoroughfare(cursor.getString(streetIndex));
                String label = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[2].name));
                int type = cursor.getInt(cursor.getColumnIndex(ContactManagerImpl.columnFields[0].name));
                // Example: type 1 gives index 2 from addressTypeMap {0,2,1,3}.
                int elementType = ContactManagerImpl.findElementType(type, label, 0, ContactManagerImpl.addressTypeMap);
                if (elementType != -1) {
                    ContactManagerImpl.AddAddressI(handle, elementType, address, "StructuredPostal.FORMATTED_ADDRESS");
                } else {
                    ContactManagerImpl.AddAddressS(handle, label, address, "StructuredPostal.FORMATTED_ADDRESS");
                }
            }
        });
        dataReaders.put("vnd.android.cursor.item/im", new DataReader() {
            @Override
            public void read(Cursor cursor, long handle, long rawContactId) {
                String service;
                // An empty or missing protocol value is taken as -1, which means the service name is
                // stored in a separate column. Integer.parseInt throws on a non-numeric value.
                String protocol = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[10].name));
                // Example: protocol 3 picks imServiceNames[3]. The text -1, which
                // buildInsertOperations writes for a service not in the list, takes the service
                // name from data6 (index 8) instead.
                int protocolIndex = TextUtils.isEmpty(protocol) ? -1 : Integer.parseInt(protocol);
                if (protocolIndex == -1) {
                    service = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[8].name));
                } else {
                    service = ContactManagerImpl.imServiceNames[protocolIndex];
                }
                String label = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[2].name));
                int type = cursor.getInt(cursor.getColumnIndex(ContactManagerImpl.columnFields[0].name));
                // The type and label are resolved as in the other readers, and the IM handle
                // itself comes from data1 (index 6).
                int elementType = ContactManagerImpl.findElementType(type, label, 0, ContactManagerImpl.imTypeMap);
                if (elementType != -1) {
                    String imId = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[6].name));
                    ContactManagerImpl.AddIMI(handle, elementType, service, imId, "Im.DATA");
                    return;
                }
                String imId = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[6].name));
                ContactManagerImpl.AddIMS(handle, label, service, imId, "Im.DATA");
            }
        });
        dataReaders.put("vnd.android.cursor.item/website", new DataReader() {
            @Override
            public void read(Cursor cursor, long handle, long rawContactId) {
                String label = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[2].name));
                int type = cursor.getInt(cursor.getColumnIndex(ContactManagerImpl.columnFields[0].name));
                // Example: type 1 gives index 3 from websiteTypeMap {0,5,4,1,7,2,3,6}.
                int elementType = ContactManagerImpl.findElementType(type, label, 0, ContactManagerImpl.websiteTypeMap);
                if (elementType != -1) {
                    String url = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[6].name));
                    ContactManagerImpl.AddURLI(handle, elementType, url, "Website.URL");
                    return;
                }
                String url = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[6].name));
                ContactManagerImpl.AddURLS(handle, label, url, "Website.URL");
            }
        });
        dataReaders.put("vnd.android.cursor.item/contact_event", new DataReader() {
            @Override
            public void read(Cursor cursor, long handle, long rawContactId) {
                String dateText = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[6].name));
                // One formatter is reused and given a new pattern on each attempt. It is set to
                // UTC, so a date without a time parses to midnight UTC.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat();
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = null;
                // try the known patterns until one of them parses the value
                for (int i = 0; i < ContactManagerImpl.dateFormats.length && date == null; i++) {
                    try {
                        simpleDateFormat.applyPattern(ContactManagerImpl.dateFormats[i]);
                        date = simpleDateFormat.parse(dateText);
                    } catch (ParseException e) {
                    }
                }
                if (date == null) {
                    // Falls back to the locale's short date style, also in UTC, for text in none
                    // of the listed patterns. If this parse fails too, date stays null and the row
                    // adds nothing.
                    SimpleDateFormat shortDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.SHORT);
                    shortDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        date = shortDateFormat.parse(dateText);
                    } catch (ParseException e) {
                    }
                }
                if (date != null) {
                    long time = date.getTime();
                    // The birthday goes to its own native field instead of the event list.
                    if (cursor.getInt(cursor.getColumnIndex(ContactManagerImpl.columnFields[0].name)) == Event.TYPE_BIRTHDAY) {
                        ContactManagerImpl.SetBirthday(handle, time, "Event.START_DATE");
                        return;
                    }
                    // A row of type 0 keeps its own label from data3, while types 1 and 2 get the
                    // localized label at index type minus one. Example: type 1 in an English
                    // locale gives Anniversary.
                    int eventType = cursor.getInt(cursor.getColumnIndex(ContactManagerImpl.columnFields[0].name));
                    String label = eventType == 0 ? cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[2].name)) : ContactManagerImpl.isRussianLocale() ? ContactManagerImpl.russianEventLabels[eventType - 1] : ContactManagerImpl.englishEventLabels[eventType - 1];
                    ContactManagerImpl.AddEvent(handle, label, time, "Event.START_DATE");
                }
            }
        });
        dataReaders.put("vnd.android.cursor.item/relation", new DataReader() {
            @Override
            public void read(Cursor cursor, long handle, long rawContactId) {
                String label = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[2].name));
                int type = cursor.getInt(cursor.getColumnIndex(ContactManagerImpl.columnFields[0].name));
                // Example: type 1 sits at relationTypeMap[11] and gives index 11. Both -1 and -111
                // fall through to the label checks below.
                int elementType = ContactManagerImpl.findElementType(type, label, 0, ContactManagerImpl.relationTypeMap);
                if (elementType != -1 && elementType != -111) {
                    String relationName = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[6].name));
                    ContactManagerImpl.AddRelationI(handle, elementType, relationName, "Relation.NAME");
                } else if ("Другой".equalsIgnoreCase(label) || "Other".equalsIgnoreCase(label)) {
                    String relationName = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[6].name));
                    // Index 14 is one past the end of relationTypeMap, so on write lookupTypeValue
                    // turns it into type 0, and buildInsertOperations adds the label Other in the
                    // current language. A relation labelled Other in either language thus comes
                    // back as such.
                    ContactManagerImpl.AddRelationI(handle, 14, relationName, "Relation.NAME");
                } else {
                    String relationName = cursor.getString(cursor.getColumnIndex(ContactManagerImpl.columnFields[6].name));
                    // Any other label, including the label of a type missing from the map, is
                    // stored as a string type.
                    ContactManagerImpl.AddRelationS(handle, label, relationName, "Relation.NAME");
                }
            }
        });
    }

    // Builds one insert per value held by the native contact, each bound to rawContactId through
    // newDataInsert, and sends them all in a single applyBatch. Nothing here checks for existing
    // rows, so it is called only right after a raw contact is created, or after updateContact has
    // deleted the rows of these mimetypes.
    public static void buildInsertOperations(long handle, long rawContactId) {
        String[] names;
        ArrayList arrayList = new ArrayList();
        // Name, organization, nickname and note rows are added on every call, even when all their
        // values are null.
        arrayList.add(newDataInsert(rawContactId).withValue("mimetype", "vnd.android.cursor.item/name").withValue(columnFields[0].name, GetFirstName(handle)).withValue(columnFields[1].name, GetMiddleName(handle)).withValue(columnFields[2].name, GetLastName(handle)).withValue(columnFields[3].name, GetPhoneticFirstName(handle)).withValue(columnFields[4].name, GetPhoneticMiddleName(handle)).withValue(columnFields[5].name, GetPhoneticLastName(handle)).withValue(columnFields[8].name, GetSuffix(handle)).withValue(columnFields[7].name, GetPrefix(handle)).build());
        arrayList.add(newDataInsert(rawContactId).withValue("mimetype", "vnd.android.cursor.item/organization").withValue(columnFields[6].name, GetOrganization(handle)).withValue(columnFields[1].name, GetDepartment(handle)).withValue(columnFields[7].name, GetJobTitle(handle)).build());
        arrayList.add(newDataInsert(rawContactId).withValue("mimetype", "vnd.android.cursor.item/nickname").withValue(columnFields[6].name, GetNickName(handle)).build());
        arrayList.add(newDataInsert(rawContactId).withValue("mimetype", "vnd.android.cursor.item/note").withValue(columnFields[6].name, GetNote(handle)).build());
        // The photo is stored as a blob in data15 (index 21), and its row is added only when the
        // native side returns bytes.
        byte[] photo = GetPhoto(handle);
        if (photo != null) {
            arrayList.add(newDataInsert(rawContactId).withValue("mimetype", "vnd.android.cursor.item/photo").withValue(columnFields[21].name, photo).build());
        }
        long birthday = GetBirthday(handle);
        // The birthday is written as yyyy-MM-dd, or as --MM-dd when its year is 1600, for example
        // --05-17. The event reader parses both forms through dateFormats.
        if (birthday != Long.MIN_VALUE) {
            String pattern = "yyyy-MM-dd";
            Date date = new Date(birthday);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(" HH:mm:ss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The year 1600 marks a date without a year, which is written as "--MM-dd".
            if (calendar.get(Calendar.YEAR) == 1600) {
                pattern = "--MM-dd";
            }
            if (simpleDateFormat.format(calendar.getTime()).equalsIgnoreCase("00:00:00")) {
                pattern = pattern + " HH:mm:ss";
            }
            simpleDateFormat.applyPattern(pattern);
            // The type Event.TYPE_BIRTHDAY in data2 is what makes the event reader send this row
            // back to SetBirthday instead of AddEvent.
            arrayList.add(newDataInsert(rawContactId).withValue("mimetype", "vnd.android.cursor.item/contact_event").withValue(columnFields[6].name, simpleDateFormat.format(date)).withValue(columnFields[0].name, Event.TYPE_BIRTHDAY).build());
        }
        for (long phoneNumber : GetPhoneNumbers(handle)) {
            ContentProviderOperation.Builder builder = newDataInsert(rawContactId).withValue("mimetype", "vnd.android.cursor.item/phone_v2").withValue(columnFields[6].name, GetElementValue(phoneNumber));
            // A phone with a string type gets Android type 0 plus its label in data3, the form
            // that findElementType turns back into -1 and AddPhoneNumberS on read.
            if (isElementStringType(phoneNumber)) {
                builder.withValue(columnFields[0].name, 0).withValue(columnFields[2].name, GetElementTypeString(phoneNumber));
            } else {
                int specType = GetElementTypeSpec(phoneNumber);
                int typeInteger = GetElementTypeInteger(phoneNumber);
                // Example: native index 4 becomes Android type 2, and index 0 or 5 becomes 0.
                int androidType = lookupTypeValue(typeInteger, 0, phoneTypeMap);
                // A native type that maps to Phone.TYPE_OTHER is replaced by the stored spec type
                // when there is one. This restores the Android type that was unmapped on read.
                if (specType != -1 && androidType == Phone.TYPE_OTHER) {
                    androidType = specType;
                }
                builder.withValue(columnFields[0].name, androidType);
                String label = "IPhone";
                // Index 5 is written as type 0 with the label IPhone and index 0 as type 0 with
                // TypeUndefined, the two labels findElementType maps back to 5 and 0; every other
                // index is written without a label.
                if (typeInteger == 5) {
                    builder.withValue(columnFields[2].name, label);
                } else {
                    label = "TypeUndefined";
                    if (typeInteger == 0) {
                        builder.withValue(columnFields[2].name, label);
                    }
                }
            }
            arrayList.add(builder.build());
        }
        for (long email : GetEmails(handle)) {
            // Email, address, IM and website rows follow the phone scheme: a string type gives
            // type 0 plus the label in data3, and an index gives the mapped type, with index 0
            // also adding the TypeUndefined label.
            ContentProviderOperation.Builder builder = newDataInsert(rawContactId).withValue("mimetype", "vnd.android.cursor.item/email_v2").withValue(columnFields[9].name, GetElementValue(email));
            if (isElementStringType(email)) {
                builder.withValue(columnFields[0].name, 0).withValue(columnFields[2].name, GetElementTypeString(email));
            } else {
                int typeInteger = GetElementTypeInteger(email);
                builder.withValue(columnFields[0].name, lookupTypeValue(typeInteger, 0, emailTypeMap));
                if (typeInteger == 0) {
                    builder.withValue(columnFields[2].name, "TypeUndefined");
                }
            }
            arrayList.add(builder.build());
        }
        for (long addressElement : GetAddresses(handle)) {
            Address address = GetAddressElementValue(addressElement);
            // The address fields go to data7, data8, data9, data10 and data4, the columns the
            // address reader takes them from.
            ContentProviderOperation.Builder builder = newDataInsert(rawContactId).withValue("mimetype", "vnd.android.cursor.item/postal-address_v2").withValue(columnFields[3].name, address.getLocality()).withValue(columnFields[4].name, address.getAdminArea()).withValue(columnFields[5].name, address.getPostalCode()).withValue("data10", address.getCountryName()).withValue(columnFields[7].name, address.getThoroughfare());
            if (isElementStringType(addressElement)) {
                builder.withValue(columnFields[0].name, 0).withValue(columnFields[2].name, GetElementTypeString(addressElement));
            } else {
                int typeInteger = GetElementTypeInteger(addressElement);
                builder.withValue(columnFields[0].name, lookupTypeValue(typeInteger, 0, addressTypeMap));
                if (typeInteger == 0) {
                    builder.withValue(columnFields[2].name, "TypeUndefined");
                }
            }
            arrayList.add(builder.build());
        }
        for (long im : GetIMs(handle)) {
            // Case-insensitive linear search of imServiceNames; serviceIndex stays -1 when the
            // name is not found.
            String imType = GetImElementImType(im);
            int i = 0;
            int serviceIndex = -1;
            while (true) {
                names = imServiceNames;
                if (i >= names.length) {
                    break;
                } else if (names[i].equalsIgnoreCase(imType)) {
                    serviceIndex = i;
                    break;
                } else {
                    i++;
                }
            }
            // The protocol is written as text in data5. When it is -1, the service name itself
            // goes to data6, which is where the IM reader looks when it parses -1.
            ContentProviderOperation.Builder builder = newDataInsert(rawContactId).withValue("mimetype", "vnd.android.cursor.item/im").withValue(columnFields[6].name, GetImElementId(im)).withValue(columnFields[10].name, String.valueOf(serviceIndex));
            if (serviceIndex == -1) {
                builder.withValue(columnFields[8].name, imType);
            }
            if (isImElementStringType(im)) {
                builder.withValue(columnFields[0].name, 0).withValue(columnFields[2].name, GetImElementTypeString(im));
            } else {
                int typeInteger = GetImElementTypeInteger(im);
                builder.withValue(columnFields[0].name, lookupTypeValue(typeInteger, 0, imTypeMap));
                if (typeInteger == 0) {
                    builder.withValue(columnFields[2].name, "TypeUndefined");
                }
            }
            arrayList.add(builder.build());
        }
        for (long url : GetURLs(handle)) {
            ContentProviderOperation.Builder builder = newDataInsert(rawContactId).withValue("mimetype", "vnd.android.cursor.item/website").withValue(columnFields[6].name, GetElementValue(url));
            if (isElementStringType(url)) {
                builder.withValue(columnFields[0].name, 0).withValue(columnFields[2].name, GetElementTypeString(url));
            } else {
                int typeInteger = GetElementTypeInteger(url);
                builder.withValue(columnFields[0].name, lookupTypeValue(typeInteger, 0, websiteTypeMap));
                if (typeInteger == 0) {
                    builder.withValue(columnFields[2].name, "TypeUndefined");
                }
            }
            arrayList.add(builder.build());
        }
        for (long relation : GetRelations(handle)) {
            ContentProviderOperation.Builder builder = newDataInsert(rawContactId).withValue("mimetype", "vnd.android.cursor.item/relation").withValue(columnFields[6].name, GetElementValue(relation));
            if (isElementStringType(relation)) {
                builder.withValue(columnFields[0].name, 0).withValue(columnFields[2].name, GetElementTypeString(relation));
            } else {
                int typeInteger = GetElementTypeInteger(relation);
                // Example: native index 11 gives type 1. Index 0, or any index outside 0 to 13
                // such as the 14 set by the relation reader, gives 0, and the row is then labelled
                // Other in the current language.
                int relationType = lookupTypeValue(typeInteger, 0, relationTypeMap);
                if (relationType != 0) {
                    builder.withValue(columnFields[0].name, relationType);
                } else {
                    builder.withValue(columnFields[0].name, 0);
                    builder.withValue(columnFields[2].name, isRussianLocale() ? "Другой" : "Other");
                }
            }
            arrayList.add(builder.build());
        }
        for (long event : GetEvents(handle)) {
            long eventDate = GetEventElementValue(event);
            if (eventDate != Long.MIN_VALUE) {
                String timePattern = " HH:mm:ss";
                Date date = new Date(eventDate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                // The event is skipped when it falls on 1 January of year 1 at 00:00:00, which is
                // taken as an empty date. HOUR is the 12-hour field.
                if (calendar.get(Calendar.YEAR) != 1 || calendar.get(Calendar.MONTH) != Calendar.JANUARY || calendar.get(Calendar.DAY_OF_MONTH) != 1 || calendar.get(Calendar.HOUR) != 0 || calendar.get(Calendar.MINUTE) != 0 || calendar.get(Calendar.SECOND) != 0) {
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timePattern);
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // Years up to 1600 are written without the year. Example: an event in 1990
                    // uses yyyy-MM-dd, and one in 1600 uses --MM-dd.
                    String pattern = calendar.get(Calendar.YEAR) <= 1600 ? "--MM-dd" : "yyyy-MM-dd";
                    if (simpleDateFormat.format(calendar.getTime()).equalsIgnoreCase("00:00:00")) {
                        pattern = pattern + timePattern;
                    }
                    simpleDateFormat.applyPattern(pattern);
                    ContentProviderOperation.Builder builder = newDataInsert(rawContactId).withValue("mimetype", "vnd.android.cursor.item/contact_event").withValue(columnFields[6].name, simpleDateFormat.format(date));
                    // The event type is recovered from the label text, compared against the labels
                    // of the current locale.
                    String typeString = GetElementTypeString(event);
                    if (isRussianLocale()) {
                        names = russianEventLabels;
                    } else {
                        names = englishEventLabels;
                    }
                    // event types start at 1; 0 means a custom label
                    int eventType = 0;
                    // On a match the loop leaves eventType at the matching index plus one, and
                    // otherwise at 0. Example with the English labels: Other fails at index 0,
                    // making eventType 1, then matches at index 1, leaving 2. A label found in
                    // neither slot ends at 0 and is kept in data3.
                    while (true) {
                        if (eventType >= names.length) {
                            eventType = 0;
                            break;
                        }
                        boolean matched = names[eventType].equalsIgnoreCase(typeString);
                        eventType++;
                        if (matched) {
                            break;
                        }
                    }
                    builder.withValue(columnFields[0].name, eventType);
                    if (eventType == 0) {
                        builder.withValue(columnFields[2].name, typeString);
                    }
                    arrayList.add(builder.build());
                }
            }
        }
        try {
            // All rows go to the contacts authority in one batch. An exception is only printed and
            // not rethrown, so callers get no sign that the rows were not written.
            getContentResolver().applyBatch("com.android.contacts", arrayList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Creates a raw contact in the given account, then its data rows, and returns the new raw
    // contact id, the id the other methods here expect. @Keep stops code shrinking from removing
    // or renaming the method.
    @Keep
    public static long addContact(long handle, String accountName, String accountType) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("account_type", accountType);
        contentValues.put("account_name", accountName);
        // The new raw contact is not merged with other contacts.
        contentValues.put("aggregation_mode", ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED);
        // parseId reads the trailing numeric id from the URI returned by the insert; the data rows
        // are inserted only after this id is known.
        long rawContactId = ContentUris.parseId(getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, contentValues));
        buildInsertOperations(handle, rawContactId);
        return rawContactId;
    }

    // Starts a Data insert already bound to the raw contact; callers add the mimetype and the
    // values.
    public static ContentProviderOperation.Builder newDataInsert(long rawContactId) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI).withValue("raw_contact_id", rawContactId);
    }

    @Keep
    public static void deleteContact(long rawContactId) {
        // Deletes by raw contact _id, the same id addContact returns.
        getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI, "_id=?", new String[]{String.valueOf(rawContactId)});
    }

    // selection and excludeSelection are SQL where clauses on ContactsContract.Data, run without
    // arguments. The method returns the distinct raw contact ids matching selection minus those
    // matching excludeSelection, in first-seen order, or null when any step throws. Example:
    // selection rows for ids 5, 7 and 5 plus exclusion rows for 7 give [5].
    @Keep
    public static long[] doFindQuery(String selection, String excludeSelection) {
        int i = 0;
        try {
            List<Long> arrayList = new ArrayList<>();
            Cursor query = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"raw_contact_id"}, selection, null, null);
            if (query != null) {
                if (query.moveToFirst()) {
                    int columnIndex = query.getColumnIndex("raw_contact_id");
                    do {
                        long id = query.getLong(columnIndex);
                        // Several Data rows can share one raw contact, so the contains check keeps
                        // each id once.
                        if (!arrayList.contains(id)) {
                            arrayList.add(id);
                        }
                    } while (query.moveToNext());
                }
                query.close();
            }
            // A null or empty excludeSelection skips the second query entirely.
            if (!(excludeSelection == null || excludeSelection.isEmpty())) {
                Cursor excludeQuery = getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{"raw_contact_id"}, excludeSelection, null, null);
                if (excludeQuery != null) {
                    if (excludeQuery.moveToFirst()) {
                        int columnIndex = excludeQuery.getColumnIndex("raw_contact_id");
                        do {
                            long id = excludeQuery.getLong(columnIndex);
                            if (arrayList.contains(id)) {
                                // Long.valueOf makes the call remove the element equal to id
                                // rather than an element at a position.
                                arrayList.remove(Long.valueOf(id));
                            }
                        } while (excludeQuery.moveToNext());
                    }
                    excludeQuery.close();
                }
            }
            // Copies the boxed ids into the primitive array returned to the caller.
            int size = arrayList.size();
            long[] ids = new long[size];
            while (i < size) {
                ids[i] = arrayList.get(i);
                i++;
            }
            return ids;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Fetches the resolver from App.sActivity on first use and caches it, so App.sActivity must be
    // set before any call that reaches the provider.
    public static ContentResolver getContentResolver() {
        if (contentResolver == null) {
            contentResolver = App.sActivity.getContentResolver();
        }
        return contentResolver;
    }

    // Compares only the language part of the default locale, so ru with any region counts.
    public static boolean isRussianLocale() {
        return Locale.getDefault().getLanguage().equalsIgnoreCase("ru");
    }

    // Reads the account name and type of one raw contact into SetContactAccount; when the id
    // matches no row, nothing is set.
    @Keep
    public static void getContactAccount(long handle, long rawContactId) {
        Cursor query = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"account_name", "account_type"}, "_id=?", new String[]{String.valueOf(rawContactId)}, null);
        if (query != null) {
            if (query.moveToFirst()) {
                int nameIndex = query.getColumnIndex("account_name");
                int typeIndex = query.getColumnIndex("account_type");
                SetContactAccount(handle, query.getString(nameIndex), query.getString(typeIndex));
            }
            query.close();
        }
    }

    // Fills one array slot per device account, then appends the local account pair at index
    // accounts.length, so there is one slot more than there are accounts. With no device accounts,
    // only the local pair is written, at index 0.
    @Keep
    public static void getContactAccounts(long handle) {
        Account[] accounts = AccountManager.get(App.sActivity).getAccounts();
        for (int i = 0; i < accounts.length; i++) {
            InsertAccountToArray(handle, i, accounts[i].name, accounts[i].type);
        }
        InsertAccountToArray(handle, accounts.length, "localNameAccount", "localTypeAccount");
    }

    // Loads every supported data row of one raw contact into the native handle. It returns false
    // when the query gives no cursor or no rows, and true otherwise. Rows come sorted by mimetype,
    // so readers run grouped by kind in name order, from contact_event to website.
    @Keep
    public static boolean getContactData(long handle, long rawContactId) {
        boolean found = true;
        Cursor query = getContentResolver().query(ContactsContract.Data.CONTENT_URI, dataProjection, "raw_contact_id=? AND (mimetype='vnd.android.cursor.item/name' OR mimetype='vnd.android.cursor.item/nickname' OR mimetype='vnd.android.cursor.item/organization' OR mimetype='vnd.android.cursor.item/note' OR mimetype='vnd.android.cursor.item/photo' OR mimetype='vnd.android.cursor.item/phone_v2' OR mimetype='vnd.android.cursor.item/email_v2' OR mimetype='vnd.android.cursor.item/postal-address_v2' OR mimetype='vnd.android.cursor.item/im' OR mimetype='vnd.android.cursor.item/website' OR mimetype='vnd.android.cursor.item/contact_event' OR mimetype='vnd.android.cursor.item/relation')", new String[]{String.valueOf(rawContactId)}, "mimetype ASC");
        if (query != null) {
            if (query.moveToFirst()) {
                int columnIndex = query.getColumnIndex("mimetype");
                do {
                    // The mimetype column index is fetched once, and each row then picks its
                    // reader by its mimetype value.
                    DataReader reader = dataReaders.get(query.getString(columnIndex));
                    if (reader != null) {
                        reader.read(query, handle, rawContactId);
                    }
                } while (query.moveToNext());
            } else {
                found = false;
            }
            query.close();
            return found;
        }
        return false;
    }

    // Counts raw contacts in all accounts whose deleted flag is 0, so rows still kept by the
    // provider but marked deleted are left out.
    @Keep
    public static int getContactsCount() {
        int count = 0;
        Cursor query = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"_id"}, "deleted='0'", null, null);
        if (query != null) {
            count = query.getCount();
            query.close();
        }
        return count;
    }

    // Gives the native side the column name at a columnFields index. Example: 6 gives data1, and
    // an index outside 0 to 21 gives data2.
    @Keep
    public static String getFieldName(int index) {
        return (index < 0 || index >= columnFields.length) ? columnFields[0].name : columnFields[index].name;
    }

    // Sets the same local account pair that getContactAccounts appends last.
    @Keep
    public static void getLocalContactAccount(long handle) {
        SetAccountData(handle, "localNameAccount", "localTypeAccount");
    }

    // The id is a raw contact id, as addContact returns; the cursor on RawContacts is used only to
    // check that the raw contact exists.
    @Keep
    public static void updateContact(long handle, long id) {
        // When the raw contact exists, its rows of the twelve supported mimetypes are deleted in
        // one batch and rebuilt by buildInsertOperations. Rows of other mimetypes and the raw
        // contact's account stay as they were. For an unknown id nothing changes.
        Cursor query = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[]{"_id"}, "_id=?", new String[]{String.valueOf(id)}, null);
        if (query != null) {
            if (query.moveToFirst()) {
                ArrayList arrayList = new ArrayList();
                // This delete selection is the same filter getContactData queries with, so the
                // rows that can be read are exactly the rows replaced.
                arrayList.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI).withSelection("raw_contact_id=? AND (mimetype='vnd.android.cursor.item/name' OR mimetype='vnd.android.cursor.item/nickname' OR mimetype='vnd.android.cursor.item/organization' OR mimetype='vnd.android.cursor.item/note' OR mimetype='vnd.android.cursor.item/photo' OR mimetype='vnd.android.cursor.item/phone_v2' OR mimetype='vnd.android.cursor.item/email_v2' OR mimetype='vnd.android.cursor.item/postal-address_v2' OR mimetype='vnd.android.cursor.item/im' OR mimetype='vnd.android.cursor.item/website' OR mimetype='vnd.android.cursor.item/contact_event' OR mimetype='vnd.android.cursor.item/relation')", new String[]{String.valueOf(id)}).build());
                try {
                    // A failed delete is only printed, and the inserts below still run.
                    getContentResolver().applyBatch("com.android.contacts", arrayList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The cursor is closed before the inserts, and the early return keeps the close
                // below for the path with no matching row.
                query.close();
                buildInsertOperations(handle, id);
                return;
            }
            query.close();
        }
    }
}
