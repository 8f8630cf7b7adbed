/*
 * Engine stand-in for the native contact of com.e1c.mobile.ContactManagerImpl: a contact handle holds what its
 * Set and Add calls gave it (as the engine's contact object does) and its Get calls answer that back, so that
 * what getContactData read can be written again by addContact or updateContact. Each phone number, e-mail,
 * address, IM, URL, relation and event is an element with a handle of its own.
 */
package engine;

import android.location.Address;

import com.e1c.mobile.ContactManagerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps each contact handle's data in static maps shared by every caller until reset(): a Set call
 * stores its value under the field's name, and the matching Get call reads it back, giving null
 * for an unset text field or photo and Long.MIN_VALUE for an unset birthday. Each Add call files a
 * new Element under the next number of a counter that starts at 100000 and that reset() does not
 * rewind, then appends that number to the contact's named list. The list getters return those
 * numbers in the order they were added, and the element getters look them up, so a number never
 * handed out throws a NullPointerException.
 */
@Implements(ContactManagerImpl.class)
public class ShadowContactManagerImpl
{
	static class Element
	{
		boolean stringType;
		String typeString, service, imId;
		int typeInteger, spec = -1;
		Object value;
	}

	private static final Map<Long, Map<String, Object>> contacts = new HashMap<>();
	private static final Map<Long, Element> elements = new HashMap<>();
	private static long nextElement = 100000;

	/** Forgets every contact and element, as a new engine process would. */
	public static void reset()
	{
		contacts.clear();
		elements.clear();
	}

	private static Map<String, Object> contact(long handle)
	{
		return contacts.computeIfAbsent(handle, h -> new HashMap<>());
	}

	private static Element add(long handle, String list, boolean stringType, String typeString, int typeInteger, Object value)
	{
		Element e = new Element();
		e.stringType = stringType;
		e.typeString = typeString;
		e.typeInteger = typeInteger;
		e.value = value;
		elements.put(nextElement, e);
		@SuppressWarnings("unchecked")
		List<Long> items = (List<Long>) contact(handle).computeIfAbsent(list, k -> new ArrayList<Long>());
		items.add(nextElement++);
		return e;
	}

	@SuppressWarnings("unchecked")
	private static long[] list(long handle, String list)
	{
		List<Long> items = (List<Long>) contact(handle).getOrDefault(list, new ArrayList<Long>());
		long[] ids = new long[items.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = items.get(i);
		return ids;
	}

	private static String get(long handle, String field)
	{
		return (String) contact(handle).get(field);
	}

	@Implementation protected static void SetFirstName(long h, String v, String s) { contact(h).put("FirstName", v); }
	@Implementation protected static void SetMiddleName(long h, String v, String s) { contact(h).put("MiddleName", v); }
	@Implementation protected static void SetLastName(long h, String v, String s) { contact(h).put("LastName", v); }
	@Implementation protected static void SetPhoneticFirstName(long h, String v, String s) { contact(h).put("PhoneticFirstName", v); }
	@Implementation protected static void SetPhoneticMiddleName(long h, String v, String s) { contact(h).put("PhoneticMiddleName", v); }
	@Implementation protected static void SetPhoneticLastName(long h, String v, String s) { contact(h).put("PhoneticLastName", v); }
	@Implementation protected static void SetPrefix(long h, String v, String s) { contact(h).put("Prefix", v); }
	@Implementation protected static void SetSuffix(long h, String v, String s) { contact(h).put("Suffix", v); }
	@Implementation protected static void SetOrganization(long h, String v, String s) { contact(h).put("Organization", v); }
	@Implementation protected static void SetDepartment(long h, String v, String s) { contact(h).put("Department", v); }
	@Implementation protected static void SetJobTitle(long h, String v, String s) { contact(h).put("JobTitle", v); }
	@Implementation protected static void SetNickName(long h, String v, String s) { contact(h).put("NickName", v); }
	@Implementation protected static void SetNote(long h, String v, String s) { contact(h).put("Note", v); }
	@Implementation protected static void SetPhoto(long h, byte[] v, String s) { contact(h).put("Photo", v); }
	@Implementation protected static void SetBirthday(long h, long v, String s) { contact(h).put("Birthday", v); }

	@Implementation protected static String GetFirstName(long h) { return get(h, "FirstName"); }
	@Implementation protected static String GetMiddleName(long h) { return get(h, "MiddleName"); }
	@Implementation protected static String GetLastName(long h) { return get(h, "LastName"); }
	@Implementation protected static String GetPhoneticFirstName(long h) { return get(h, "PhoneticFirstName"); }
	@Implementation protected static String GetPhoneticMiddleName(long h) { return get(h, "PhoneticMiddleName"); }
	@Implementation protected static String GetPhoneticLastName(long h) { return get(h, "PhoneticLastName"); }
	@Implementation protected static String GetPrefix(long h) { return get(h, "Prefix"); }
	@Implementation protected static String GetSuffix(long h) { return get(h, "Suffix"); }
	@Implementation protected static String GetOrganization(long h) { return get(h, "Organization"); }
	@Implementation protected static String GetDepartment(long h) { return get(h, "Department"); }
	@Implementation protected static String GetJobTitle(long h) { return get(h, "JobTitle"); }
	@Implementation protected static String GetNickName(long h) { return get(h, "NickName"); }
	@Implementation protected static String GetNote(long h) { return get(h, "Note"); }
	@Implementation protected static byte[] GetPhoto(long h) { return (byte[]) contact(h).get("Photo"); }
	@Implementation protected static long GetBirthday(long h) { return (Long) contact(h).getOrDefault("Birthday", Long.MIN_VALUE); }

	@Implementation protected static void AddPhoneNumberI(long h, int type, String v, String s) { add(h, "PhoneNumbers", false, null, type, v); }
	@Implementation protected static void AddPhoneNumberS(long h, String type, String v, String s) { add(h, "PhoneNumbers", true, type, 0, v); }
	@Implementation protected static void AddPhoneNumberSpec(long h, int type, String v, String s, int spec) { add(h, "PhoneNumbers", false, null, type, v).spec = spec; }
	@Implementation protected static void AddEmailI(long h, int type, String v, String s) { add(h, "Emails", false, null, type, v); }
	@Implementation protected static void AddEmailS(long h, String type, String v, String s) { add(h, "Emails", true, type, 0, v); }
	@Implementation protected static void AddURLI(long h, int type, String v, String s) { add(h, "URLs", false, null, type, v); }
	@Implementation protected static void AddURLS(long h, String type, String v, String s) { add(h, "URLs", true, type, 0, v); }
	@Implementation protected static void AddRelationI(long h, int type, String v, String s) { add(h, "Relations", false, null, type, v); }
	@Implementation protected static void AddRelationS(long h, String type, String v, String s) { add(h, "Relations", true, type, 0, v); }
	@Implementation protected static void AddAddressI(long h, int type, Address v, String s) { add(h, "Addresses", false, null, type, v); }
	@Implementation protected static void AddAddressS(long h, String type, Address v, String s) { add(h, "Addresses", true, type, 0, v); }
	@Implementation protected static void AddEvent(long h, String type, long date, String s) { add(h, "Events", true, type, 0, date); }
	@Implementation protected static void AddIMI(long h, int type, String service, String v, String s) { Element e = add(h, "IMs", false, null, type, null); e.imId = v; e.service = service; }
	@Implementation protected static void AddIMS(long h, String type, String service, String v, String s) { Element e = add(h, "IMs", true, type, 0, null); e.imId = v; e.service = service; }

	@Implementation protected static long[] GetPhoneNumbers(long h) { return list(h, "PhoneNumbers"); }
	@Implementation protected static long[] GetEmails(long h) { return list(h, "Emails"); }
	@Implementation protected static long[] GetURLs(long h) { return list(h, "URLs"); }
	@Implementation protected static long[] GetRelations(long h) { return list(h, "Relations"); }
	@Implementation protected static long[] GetAddresses(long h) { return list(h, "Addresses"); }
	@Implementation protected static long[] GetEvents(long h) { return list(h, "Events"); }
	@Implementation protected static long[] GetIMs(long h) { return list(h, "IMs"); }

	@Implementation protected static boolean isElementStringType(long e) { return elements.get(e).stringType; }
	@Implementation protected static String GetElementTypeString(long e) { return elements.get(e).typeString; }
	@Implementation protected static int GetElementTypeInteger(long e) { return elements.get(e).typeInteger; }
	@Implementation protected static int GetElementTypeSpec(long e) { return elements.get(e).spec; }
	@Implementation protected static String GetElementValue(long e) { return (String) elements.get(e).value; }
	@Implementation protected static Address GetAddressElementValue(long e) { return (Address) elements.get(e).value; }
	@Implementation protected static long GetEventElementValue(long e) { return (Long) elements.get(e).value; }
	@Implementation protected static String GetImElementImType(long e) { return elements.get(e).service; }
	@Implementation protected static String GetImElementId(long e) { return elements.get(e).imId; }
	@Implementation protected static boolean isImElementStringType(long e) { return elements.get(e).stringType; }
	@Implementation protected static String GetImElementTypeString(long e) { return elements.get(e).typeString; }
	@Implementation protected static int GetImElementTypeInteger(long e) { return elements.get(e).typeInteger; }
}
