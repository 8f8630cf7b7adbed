/*
 * Host stand-in for the phone around the app: the telephony system's broadcasts (PHONE_STATE,
 * NEW_OUTGOING_CALL, SMS_RECEIVED), the radio reporting an SMS sent, and the other apps the app starts (dialer,
 * messenger, mail), which take their intent and answer. For scripts and tests.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.SmsManager;

import com.e1c.mobile.App;

import engine.EngineLog;
import engine.Host;

import java.util.List;
import java.util.TreeSet;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;

public class Phone
{
	/** When the last broadcast was sent: the start of the call it told of. */
	private static long lastBroadcast;

	/** Sends a broadcast with the string extras given as name, value pairs, and runs its receivers. */
	public static void broadcast(String action, String[] extras)
	{
		lastBroadcast = System.currentTimeMillis();
		Intent intent = new Intent(action);
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The dialer's call log entry for the call the last broadcast told of, as it is written when the call ends:
	 * dated at the call's start, with the type (1 in, 2 out, 3 missed) and duration in seconds given.
	 */
	public static String logCall(String number, int type, int duration)
	{
		return PimProvider.insert("content://call_log/calls", new String[] {"number", number, "date",
			String.valueOf(lastBroadcast), "type", String.valueOf(type), "duration", String.valueOf(duration)});
	}

	/** Delivers SMS_RECEIVED with the PDUs (hex) of one message, as the radio does. */
	public static void receiveSms(String[] pdus)
	{
		Object[] bytes = new Object[pdus.length];
		for (int i = 0; i < pdus.length; i++)
		{
			byte[] b = new byte[pdus[i].length() / 2];
			for (int j = 0; j < b.length; j++)
				b[j] = (byte) Integer.parseInt(pdus[i].substring(2 * j, 2 * j + 2), 16);
			bytes[i] = b;
		}
		// This broadcast carries only the PDUs, without the "format" extra that the radio's
		// SMS_RECEIVED has.
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", bytes);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The radio's report on the SMS the app sent last through SmsManager: its sent intent (of the last part, if
	 * any) goes out with resultCode. Returns the recipient and the parts of that SMS (null if none was sent).
	 */
	public static String smsSent(int resultCode)
	{
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		if (sms == null)
			return null;
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		List<PendingIntent> sent = sms.getSentIntents();
		// Only the last part's sent intent goes out, unlike the radio, which sends one for each
		// part.
		PendingIntent last = sent == null ? null : sent.get(sent.size() - 1);
		if (last != null)
			RuntimeEnvironment.getApplication().sendOrderedBroadcast(shadowOf(last).getSavedIntent(), null, null, null,
				resultCode, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		return sms.getDestinationAddress() + " " + sms.getParts();
	}

	/** The next activity the app started (another app's): its action, data, type, selector and extras; null if none. */
	public static String started()
	{
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : describe(intent);
	}

	/**
	 * Runs a script line on a worker thread, as the engine calls from its own thread, while the UI thread runs;
	 * the activity the call starts for a result answers resultCode, as the other app would when it closes.
	 * Returns that activity's intent as started() does.
	 */
	public static String answer(final String line, int resultCode) throws Exception
	{
		Activity app = App.sActivity;
		while (shadowOf(app).getNextStartedActivityForResult() != null)
			;
		final Exception[] failed = new Exception[1];
		Thread worker = new Thread(() -> {
			try
			{
				Host.exec(line);
			}
			catch (Exception e)
			{
				failed[0] = e;
			}
		});
		worker.start();
		ShadowActivity.IntentForResult started = null;
		long end = System.currentTimeMillis() + 10000;
		while (started == null && worker.isAlive() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(app).getNextStartedActivityForResult();
			worker.join(10);
		}
		if (started != null)
			shadowOf(app).receiveResult(started.intent, resultCode, null);
		while (worker.isAlive() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			worker.join(10);
		}
		if (failed[0] != null)
			throw failed[0];
		return started == null ? null : describe(started.intent);
	}

	static String describe(Intent intent)
	{
		if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
			return "chooser: " + describe((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
		StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null)
			sb.append(' ').append(intent.getData());
		if (intent.getType() != null)
			sb.append(" type=").append(intent.getType());
		if (intent.getSelector() != null)
			sb.append(" selector=(").append(describe(intent.getSelector())).append(')');
		Bundle extras = intent.getExtras();
		if (extras != null)
			for (String key : new TreeSet<>(extras.keySet()))
			{
				Object value = extras.get(key);
				sb.append(' ').append(key).append('=').append(value != null && value.getClass().isArray() ? EngineLog.format(value) : String.valueOf(value));
			}
		return sb.toString();
	}
}
