/*
 * Drives the call log, the SMS and MMS log, and the telephony and mail tools against provider rows
 * and simulated phone events from host.Phone. Each test checks what reached the engine through the
 * calls log, or which intent was started. A TelephonyToolsImpl built by a test is kept in tools so
 * that tearDown can unregister its receivers; tests that build none leave it null.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.telephony.TelephonyManager;

import engine.EngineLog;
import engine.Host;

import host.Phone;
import host.PimProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PimMessagesTest
{
	private TelephonyToolsImpl tools;

	@Before
	public void start()
	{
		Host.start();
	}

	@After
	public void tearDown()
	{
		if (tools != null)
			tools.unregisterReceivers();
	}

	/** The engine calls of that name, without their timestamp (the argument at index time) when it is not -1. */
	static List<String> calls(String name, int time)
	{
		List<String> found = new ArrayList<>();
		for (EngineLog.Call call : EngineLog.calls(name))
		{
			// Cloning keeps the logged arguments unchanged while the timestamp is replaced by "t",
			// so calls with varying times compare as fixed strings.
			Object[] args = call.args.clone();
			if (time >= 0)
				args[time] = "t";
			found.add(EngineLog.format(args));
		}
		return found;
	}

	static void insert(String uri, String... values)
	{
		PimProvider.insert(uri, values);
	}

	@Test
	public void theCallLogGivesCallsWithTheirTypeAndDuration()
	{
		insert("content://call_log/calls", "number", "+79110000001", "date", "1700000000000", "type", "2", "duration", "65");
		insert("content://call_log/calls", "number", "+79110000002", "date", "1700000100000", "type", "1", "duration", "120");
		insert("content://call_log/calls", "number", "+79110000001", "date", "1700000200000", "type", "3", "duration", "0");
		insert("content://call_log/calls", "number", "+79110000003", "date", "1700000300000", "type", "4", "duration", "30");
		// The selection drops the second number. Of the rows left, the type-4 row gives no record,
		// and the other two come newest first: type 3 is reported as 2 and type 2 as 0, each with
		// its duration.
		CallLogImpl.doFindQuery("number<>'+79110000002'", 5, false);
		assertEquals("[[5, \"+79110000001\", 1700000200000, 2, 0], [5, \"+79110000001\", 1700000000000, 0, 65]]",
			calls("CallLogImpl.addRecordToResult", -1).toString());
		// Engine type 2 maps back to call-log type "3", the reverse of the mapping above.
		assertEquals("3", CallLogImpl.getAndroidCallType(2));
	}

	@Test
	public void theMessageLogGivesSmsAndMmsWithTheirAttachments() throws Exception
	{
		insert("content://sms", "address", "+79110000001", "date", "1700000000000", "date_sent", "1699999990000", "body", "Order 15 is ready", "type", "1", "read", "1");
		insert("content://sms", "address", "+79110000002", "date", "1700000100000", "date_sent", "1700000100000", "body", "On my way", "type", "2", "read", "0");
		// A null selection takes every SMS. Type 1 is reported as 0 and type 2 as 5, newest first,
		// with date, date sent, body and the read flag last.
		SMSLogImpl.doFindQuery(null, 8);
		assertEquals("[[8, \"+79110000002\", 1700000100000, 1700000100000, \"On my way\", 5, 0], "
			+ "[8, \"+79110000001\", 1700000000000, 1699999990000, \"Order 15 is ready\", 0, 1]]", calls("SMSLogImpl.addRecordToResult", -1).toString());

		// MMS dates here have ten digits and pass through unchanged; msg_box 1 and 2 become 0 and
		// 5, as the SMS types do.
		insert("content://mms", "date", "1700000200", "date_sent", "1700000190", "msg_box", "1", "read", "0");
		insert("content://mms/1/addr", "msg_id", "1", "address", "+79110000001");
		insert("content://mms/1/addr", "msg_id", "1", "address", "+79110000003");
		// Text parts are joined in part order, inline or from a file: "Shelf 4: " + "empty" gives
		// "Shelf 4: empty". The image part stays out of the text and is returned by
		// loadAttachments.
		insert("content://mms/part", "mid", "1", "ct", "text/plain", "text", "Shelf 4: ");
		insert("content://mms/part", "mid", "1", "ct", "image/png", "_data", MailToolsImpl.createFileFromBinaryData(new byte[] {-119, 80}, "s.png", "image/png"));
		insert("content://mms/part", "mid", "1", "ct", "text/plain", "_data", MailToolsImpl.createFileFromBinaryData("empty".getBytes(), "n.txt", "text/plain"));
		insert("content://mms", "date", "1700000300", "date_sent", "1700000300", "msg_box", "2", "read", "1");
		insert("content://mms/2/addr", "msg_id", "2", "address", "+79110000002");
		SMSLogImpl.findAllMMS(10);
		assertEquals("[[10, \"2\", [\"+79110000002\"], 1700000300, 1700000300, \"\", 5, 1], "
			+ "[10, \"1\", [\"+79110000001\", \"+79110000003\"], 1700000200, 1700000190, \"Shelf 4: empty\", 0, 0]]",
			calls("SMSLogImpl.addMMSRecord", -1).toString());
		Host.exec("SMSLogImpl.loadAttachments \"1\" 11L");
		assertEquals("[[11, \"image/png\", [-119, 80]]]", calls("SMSLogImpl.addMMSAttachment", -1).toString());
	}

	@Test
	public void callStatesReachTheEngineFromBroadcastsAndTheCallLog()
	{
		tools = new TelephonyToolsImpl(20);
		tools.registerCallStateListeners();
		String state = TelephonyManager.ACTION_PHONE_STATE_CHANGED;
		Phone.broadcast(state, new String[] {"state", "RINGING", "incoming_number", "+79110000001"});
		Phone.broadcast(state, new String[] {"state", "OFFHOOK", "incoming_number", "+79110000001"});
		Phone.broadcast(state, new String[] {"state", "IDLE", "incoming_number", "+79110000001"});
		Phone.broadcast(state, new String[] {"state", "RINGING", "incoming_number", "+79110000002"});
		Phone.broadcast(state, new String[] {"state", "IDLE", "incoming_number", "+79110000002"});
		Phone.broadcast("android.intent.action.NEW_OUTGOING_CALL", new String[] {"android.intent.extra.PHONE_NUMBER", "+79110000003"});
		Phone.logCall("+79110000003", 2, 42);
		// Runs work posted to the main looper for up to a second, so the state that follows the
		// call-log entry is delivered before the check.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// States map as RINGING 0, OFFHOOK 1 and IDLE 3. The last argument is 1 for the number
		// that rang, was answered and went idle, and 2 for the one that rang and went idle without
		// an answer. The outgoing number gives 2 from its broadcast and 4 after the call-log
		// entry, each with 0.
		assertEquals("[[20, \"+79110000001\", \"t\", 0, 1], [20, \"+79110000001\", \"t\", 1, 1], [20, \"+79110000001\", \"t\", 3, 1], "
			+ "[20, \"+79110000002\", \"t\", 0, 1], [20, \"+79110000002\", \"t\", 3, 2], "
			+ "[20, \"+79110000003\", \"t\", 2, 0], [20, \"+79110000003\", \"t\", 4, 0]]",
			calls("TelephonyToolsImpl.NativePhoneStateChanged", 2).toString());

		TelephonyToolsImpl.dialNumber("+79110000001", true);
		assertEquals("android.intent.action.CALL tel:/+79110000001", Phone.started());
	}

	@Test
	public void smsGoesToEachRecipientInTurnAndIsReceived()
	{
		tools = new TelephonyToolsImpl(20);
		tools.registerSMSListeners();
		Phone.receiveSms(new String[] {"07917283010010F5040BC87238880900F10000993092516195800AE8329BFD4697D9EC37"});
		// The sender, the body and a masked time (index 3) from the received PDU reach the engine
		// for handle 20.
		assertEquals("[[20, \"27838890001\", \"hellohello\", \"t\"]]", calls("TelephonyToolsImpl.NativeOnSmsReceive", 3).toString());

		// Messages go to one recipient at a time: each smsSent confirms the pending send and
		// returns the next send that was started.
		assertTrue(TelephonyToolsImpl.sendMessage(new String[] {"+79110000001", "+79110000002", "+79110000003"}, "Order 15 is ready", null, false));
		assertEquals("+79110000001 [Order 15 is ready]", Phone.smsSent(Activity.RESULT_OK));
		assertEquals("+79110000002 [Order 15 is ready]", Phone.smsSent(Activity.RESULT_OK));
		assertEquals("+79110000003 [Order 15 is ready]", Phone.smsSent(Activity.RESULT_OK));
		TelephonyToolsImpl.sendMessage(new String[] {"+79110000001", "+79110000002"}, "Second", null, false);
		// A cancelled first send stops the batch, so the second recipient is never sent and
		// smsSent then finds nothing.
		Phone.smsSent(Activity.RESULT_CANCELED);
		assertNull(Phone.smsSent(Activity.RESULT_OK));

		String photo = TelephonyToolsImpl.createFileFromBinaryData(new byte[] {-1, -40}, "image/jpeg");
		assertTrue(photo.matches(".*/attachments/\\d+\\.jpg"));
		// With an attachment and the chooser on, one SEND_MULTIPLE goes to all recipients joined
		// by ';', with the file as a stream URI. An empty attachment array falls back to SENDTO
		// with an smsto URI.
		assertTrue(TelephonyToolsImpl.sendMessage(new String[] {"+79110000001", "+79110000002"}, "See the photo", new String[] {photo, "image/jpeg"}, true));
		assertEquals("chooser: android.intent.action.SEND_MULTIPLE type=image/jpeg address=+79110000001;+79110000002 "
			+ "android.intent.extra.STREAM=[file://" + photo + "] sms_body=See the photo", Phone.started());
		TelephonyToolsImpl.sendMessage(new String[] {"+79110000001"}, "Hi", new String[0], true);
		assertEquals("chooser: android.intent.action.SENDTO smsto:+79110000001 sms_body=Hi", Phone.started());
	}

	@Test
	public void mailIsSentWithItsRecipientsTextAndAttachments() throws Exception
	{
		String pdf = MailToolsImpl.createFileFromBinaryData(new byte[] {37, 80, 68, 70}, "invoice.pdf", "application/pdf");
		// A file name with a parent-directory step is refused with null.
		assertNull(MailToolsImpl.createFileFromBinaryData(new byte[] {1}, "../escape.txt", "text/plain"));
		Host.vars.put("$pdf", pdf);
		// With an attachment, the mail goes as SEND_MULTIPLE and the file is given as a
		// file-provider content URI, not as its path. Both mails set a SENDTO mailto: selector.
		assertEquals("android.intent.action.SEND_MULTIPLE selector=(android.intent.action.SENDTO mailto:) android.intent.extra.BCC=[] "
			+ "android.intent.extra.CC=[\"boris@example.com\"] android.intent.extra.EMAIL=[\"anna@example.com\"] "
			+ "android.intent.extra.HTML_TEXT=<b>Invoice</b> 15 android.intent.extra.STREAM=[content://com.kl1c.mobil.sklad.fileprovider/docs/attachments/invoice.pdf] "
			+ "android.intent.extra.SUBJECT=Invoice 15 android.intent.extra.TEXT=Please find it attached.",
			Phone.answer("MailToolsImpl.sendEmail [\"anna@example.com\"] [\"boris@example.com\"] [] \"Invoice 15\" "
				+ "\"Please find it attached.\" \"<b>Invoice</b> 15\" [$pdf]", Activity.RESULT_OK));
		// With no attachment SEND is used, and an empty plain text is taken from the HTML with its
		// tags stripped: "<b>Hello</b> there" gives "Hello there".
		assertEquals("android.intent.action.SEND selector=(android.intent.action.SENDTO mailto:) android.intent.extra.BCC=[] "
			+ "android.intent.extra.CC=[] android.intent.extra.EMAIL=[\"anna@example.com\"] android.intent.extra.HTML_TEXT=<b>Hello</b> there "
			+ "android.intent.extra.SUBJECT=Hello android.intent.extra.TEXT=Hello there",
			Phone.answer("MailToolsImpl.sendEmail [\"anna@example.com\"] [] [] \"Hello\" \"\" \"<b>Hello</b> there\" []", Activity.RESULT_CANCELED));
	}
}
