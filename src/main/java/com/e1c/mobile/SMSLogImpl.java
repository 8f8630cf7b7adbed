/*
 * Reads the SMS and MMS stores through the activity's ContentResolver and passes each message to
 * native code, tagged with the findRequestJavaPeer handle. doFindQuery walks the SMS rows that
 * match a filter. findAllMMS walks every MMS and gathers its addresses and plain-text parts, and
 * loadAttachments streams the non-text parts of one MMS as bytes. Every reader needs App.sActivity
 * to be set.
 */
package com.e1c.mobile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.annotation.Keep;

import shared.text.format.helper.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

@SuppressWarnings("JniMissingFunction")
public class SMSLogImpl {
	public static class SmsMmsUris {
		public static final Uri smsUri = Uri.parse("content://sms?simple=true");
		public static final Uri mmsUri = Uri.parse("content://mms");
	}

	@Keep
	public static boolean isSamsung() {
		// A substring test on two fixed casings of the manufacturer string.
		String manufacturer = Build.MANUFACTURER;
		return manufacturer.contains("samsung") || manufacturer.contains("Samsung");
	}

	/**
	 * sqlFilter is used as the selection clause with no argument array, so any values must already
	 * be inside the string. Rows come newest first, and a null cursor adds no records.
	 */
	@Keep
	public static void doFindQuery(String sqlFilter, long findRequestJavaPeer) {
		String[] projection = new String[] { "address", "date", "date_sent", "body", "type", "read" };
		//noinspection MissingPermission,MissingSuperCall
		ContentResolver cr = App.sActivity.getContentResolver();
		Cursor c = cr.query(SmsMmsUris.smsUri, projection, sqlFilter, null, "date DESC");
		if (c != null) {
			if (c.moveToFirst()) {
				// moveToFirst has put the cursor on row 0, and each pass moves it on once at the
				// end, so every row is visited once.
				for (int i = 0; i < c.getCount(); i++) {
					String address = c.getString(c.getColumnIndex("address"));
					long dateSent;
					long date = c.getLong(c.getColumnIndex("date"));
					long deliveryDate = c.getLong(c.getColumnIndex("date_sent"));
					String body = c.getString(c.getColumnIndex("body"));
					int type = c.getInt(c.getColumnIndex("type"));
					int isRead = c.getInt(c.getColumnIndex("read"));
					// On devices that isSamsung matches, date_sent is passed as the sent date and
					// date as the delivery date. On other devices date is the sent date and
					// date_sent stays the delivery date.
					if (isSamsung()) {
						dateSent = deliveryDate;
						deliveryDate = date;
					} else {
						dateSent = date;
					}
					addRecordToResult(findRequestJavaPeer, address, dateSent, deliveryDate, body, mapSmsType(type), isRead);
					c.moveToNext();
				}
			}
			c.close();
		}
	}

	/**
	 * Sent gives 5, draft 1, outbox 2, failed 3 and queued 4. Inbox and every other value give 0.
	 * findAllMMS also passes MMS msg_box values through this mapping.
	 */
	public static int mapSmsType(int type) {
		int result;
		switch (type) {
		case Telephony.Sms.MESSAGE_TYPE_SENT: result = 5; break;
		case Telephony.Sms.MESSAGE_TYPE_DRAFT: result = 1; break;
		case Telephony.Sms.MESSAGE_TYPE_OUTBOX: result = 2; break;
		case Telephony.Sms.MESSAGE_TYPE_FAILED: result = 3; break;
		case Telephony.Sms.MESSAGE_TYPE_QUEUED: result = 4; break;
		default: result = 0; break;
		}
		return result;
	}

	/**
	 * Makes two more queries for each MMS, one for its address rows by msg_id and one for its
	 * parts by mid, then sends one native record per message.
	 */
	@Keep
	public static void findAllMMS(long findRequestJavaPeer) {
		String[] projection = new String[] { "_id", "date", "date_sent", "msg_box", "read" };
		//noinspection MissingPermission,MissingSuperCall
		ContentResolver cr = App.sActivity.getContentResolver();

		Cursor mms = cr.query(SmsMmsUris.mmsUri, projection, null, null, "date DESC");
		if (mms != null) {
			if (mms.moveToFirst()) {
				for (int j = 0; j < mms.getCount(); j++) {
					String id = mms.getString(mms.getColumnIndex("_id"));
					String selectionRecipient = StringUtils.concat("msg_id=", id);
					Uri uri = Uri.parse(String.format("content://mms/%s/addr", id));
					Cursor recipients = cr.query(uri, null, selectionRecipient, null, null);
					String address[];
					if (recipients != null) {
						// The array is sized from the row count. A null recipients cursor gives a
						// null array instead of an empty one.
						address = new String[recipients.getCount()];
						if (recipients.moveToFirst()) {
							for (int k = 0; k < recipients.getCount(); k++) {
								address[k] = recipients.getString(recipients.getColumnIndex("address"));
								recipients.moveToNext();
							}
						}
						recipients.close();
					} else
						address = null;
					long date = mms.getLong(mms.getColumnIndex("date"));
					long deliveryDate = mms.getLong(mms.getColumnIndex("date_sent"));
					String selection = StringUtils.concat("mid=", id);
					String uriString = "content://mms/part";
					Uri mmsQueryUri = Uri.parse(uriString);
					Cursor bodies = cr.query(mmsQueryUri, null, selection, null, null);
					String body = "";
					if (bodies != null) {
						if (bodies.moveToFirst()) {
							for (int k = 0; k < bodies.getCount(); k++) {
								String partId = bodies.getString(bodies.getColumnIndex("_id"));
								String type = bodies.getString(bodies.getColumnIndex("ct"));
								// Only text/plain parts make up the body, and it stays empty when
								// there are none.
								if ("text/plain".equals(type)) {
									String data = bodies.getString(bodies.getColumnIndex("_data"));
									String next;
									// When _data is set, the text is read from the part's own URI
									// stream; when it is null, the text column is used.
									if (data != null) {
										uriString = "content://mms/part/" + partId;
										Uri partUri = Uri.parse(uriString);
										InputStream is = null;
										StringBuilder sb = new StringBuilder();
										try {
											is = cr.openInputStream(partUri);
											if (is != null) {
												InputStreamReader isr = new InputStreamReader(is, "UTF-8");
												BufferedReader reader = new BufferedReader(isr);
												// Reading line by line drops the line breaks, so
												// lines a and b become ab. An IOException keeps
												// whatever was read before it.
												String temp = reader.readLine();
												while (temp != null) {
													sb.append(temp);
													temp = reader.readLine();
												}
											}
										} catch (IOException ignored) {
										} finally {
											if (is != null) {
												try {
													is.close();
												} catch (IOException ignored) {
												}
											}
										}
										next = sb.toString();
									} else
										next = bodies.getString(bodies.getColumnIndex("text"));
									// Parts are joined in cursor order with no separator, so Hi
									// and there give Hithere.
									StringBuilder sb = StringUtils.createBuilder(body);
									body = sb.append(next).toString();
								}
								bodies.moveToNext();
							}
						}
						bodies.close();
					}
					int msgBox = mms.getInt(mms.getColumnIndex("msg_box"));
					int isRead = mms.getInt(mms.getColumnIndex("read"));
					addMMSRecord(findRequestJavaPeer, id, address, date, deliveryDate, body, mapSmsType(msgBox), isRead);
					mms.moveToNext();
				}
			}
			mms.close();
		}
	}
	/**
	 * Maps 1, 2, 3, 4 and 5 to the strings 3, 4, 5, 6 and 2, so 5 gives 2. Any other value, 0
	 * included, keeps the default 1.
	 */
	@Keep
	private static String getAndroidSMSType(int fromType)
	{
		String result = "1";
		switch (fromType)
		{
			case 1:
				result = "3";
				break;
			case 2:
				result = "4";
				break;
			case 3:
				result = "5";
				break;
			case 4:
				result = "6";
				break;
			case 5:
				result = "2";
				break;
		}

		return result;
	}
	/**
	 * Reports each part of the MMS with this id whose type is not text/plain and whose _data is
	 * set, along with its content type and bytes.
	 */
	@Keep
	private static void loadAttachments(String id, long findRequestJavaPeer) {
		ContentResolver cr = App.sActivity.getContentResolver();
		String selection = StringUtils.concat("mid=", id);
		String uriString = "content://mms/part";
		Uri mmsQueryUri = Uri.parse(uriString);
		Cursor bodies = cr.query(mmsQueryUri, null, selection, null, null);
		if (bodies != null) {
			if (bodies.moveToFirst()) {
				for (int k = 0; k < bodies.getCount(); k++) {
					String partId = bodies.getString(bodies.getColumnIndex("_id"));
					String type = bodies.getString(bodies.getColumnIndex("ct"));
					String data = bodies.getString(bodies.getColumnIndex("_data"));
					if (!"text/plain".equals(type) && data != null) {
						uriString = "content://mms/part/" + partId;
						Uri partUri = Uri.parse(uriString);
						InputStream is = null;
						byte[] result = null;
						try {
							is = cr.openInputStream(partUri);
							if (is != null) {
								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								// Copies the stream in blocks of up to 1024 bytes until read
								// returns -1, so the whole part ends up in memory.
								final int blocksize = 1024;
								byte data1[] = new byte[blocksize];
								int readcnt;
								while ((readcnt = is.read(data1, 0, blocksize)) != -1) {
									bos.write(data1, 0, readcnt);
								}
								bos.flush();
								result = bos.toByteArray();
							}
						} catch (IOException ignored) {
						} finally {
							if (is != null) {
								try {
									is.close();
								} catch (IOException ignored) {
								}
							}
						}
						// result stays null if the stream cannot be opened or an IOException comes
						// before toByteArray. The attachment is still reported, with null data.
						addMMSAttachment(findRequestJavaPeer, type, result);
					}
					bodies.moveToNext();
				}
			}
			bodies.close();
		}
	}

	public static native void addRecordToResult(long findRequestJavaPeer, String address, long date, long dateSent, String body, int messageType, int isRead);
	public static native void addMMSRecord(long findRequestJavaPeer, String id, String[] addresses, long date, long dateSent, String body, int messageType, int isRead);
	public static native void addMMSAttachment(long findRequestJavaPeer, String mimeType, byte[] data);
}
