/*
 * Exercises BluetoothConnection's device search and serial link under Robolectric, with Devices
 * simulating the adapter, the found devices and the far end of a link, and EngineLog recording the
 * native callbacks the code makes. Tests check the error codes startSearch throws, the request to
 * switch on an adapter that is off, and bytes carried both ways over a connected link.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import app.capture.listeners.BluetoothException;
import app.capture.listeners.BluetoothScanner;

import engine.Devices;
import engine.EngineLog;
import engine.Host;

import java.io.InputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class RtcBluetoothTest
{
	/**
	 * Turns the outcome of startSearch into a number tests can compare: the BluetoothException
	 * code when it throws, 0 when it returns normally.
	 */
	private static int code(long token)
	{
		try
		{
			BluetoothConnection.startSearch(token);
		}
		catch (BluetoothException e)
		{
			return e.code;
		}
		return 0;
	}

	/** Starts the search on a thread of its own, as the engine does, and returns the request it makes of the user. */
	private static ShadowActivity.IntentForResult request(App app, FutureTask<Integer> search)
	{
		// The search blocks until the user answers the enable request, so it runs on another
		// thread while this one polls for the activity it starts.
		new Thread(search).start();
		ShadowActivity.IntentForResult request = null;
		// Tries up to 500 times, idling the host 10 ms between tries, so the wait is bounded at
		// about five seconds; null comes back if no request was started.
		for (int i = 0; i < 500 && request == null; i++, Host.idle(10))
			request = shadowOf(app).getNextStartedActivityForResult();
		return request;
	}

	@Test
	public void searchReportsTheDevicesFoundAndItsEnd()
	{
		Host.start();
		Devices.bluetooth(true);
		// The first search starts (0); a second one while it still runs fails with code 2.
		assertEquals(0, code(77));
		assertEquals(2, code(77));
		Devices.found("00:11:22:33:44:55", "Printer");
		Devices.found("66:77:88:99:AA:BB", "Scales");
		Devices.searchFinished();
		// Each found device is reported with the search token first, then the name, then the
		// address.
		assertEquals("[77, \"Printer\", \"00:11:22:33:44:55\"]",
			EngineLog.format(EngineLog.calls("BluetoothConnection.NativeOnDeviceFound").get(0).args));
		assertEquals("Scales", EngineLog.calls("BluetoothConnection.NativeOnDeviceFound").get(1).args[1]);
		assertEquals(77L, EngineLog.calls("BluetoothConnection.NativeOnSearchFinished").get(0).args[0]);
		// The finish callback clears the running flag, so a new search can start.
		assertFalse(BluetoothConnection.searchRunning);
	}

	@Test
	public void aSwitchedOffAdapterIsTurnedOnByTheUserFirst() throws Exception
	{
		App app = Host.start();
		BluetoothAdapter adapter = Devices.bluetooth(false);
		// the search waits for the user's answer
		FutureTask<Integer> search = new FutureTask<>(() -> code(5));
		ShadowActivity.IntentForResult request = request(app, search);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		assertEquals(3000, request.requestCode);
		// The adapter is switched on before the OK answer arrives, as it would be after the user
		// agrees.
		shadowOf(adapter).setEnabled(true);
		shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
		assertEquals(0, (int) search.get(5, TimeUnit.SECONDS));
		assertTrue(adapter.isDiscovering());
		// Ending this search clears the running flag so the next search in this test is not
		// refused as already running.
		Devices.searchFinished();

		shadowOf(adapter).setEnabled(false);
		search = new FutureTask<>(() -> code(6));
		request = request(app, search);
		// Cancelling the request makes the waiting search fail with code 1.
		shadowOf(app).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
		assertEquals(1, (int) search.get(5, TimeUnit.SECONDS));

		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// With no adapter supported the same code 1 comes back directly on the test thread, with
		// no request to the user.
		assertEquals(1, code(7));
	}

	@Test
	public void serialLinkCarriesBytesBothWaysUntilClosed() throws Exception
	{
		Host.start();
		Devices.bluetooth(true);
		// connect returns the link and also keeps it as BluetoothScanner.connection.
		BluetoothScanner.StreamConnection link = BluetoothConnection.connect("00:11:22:33:44:55");
		assertTrue(BluetoothScanner.connection == link && link.isConnected());
		link.getOutputStream().write("PRINT".getBytes("UTF-8"));
		assertEquals("PRINT", Devices.serialReceived(link));
		Devices.serialSend(link, "OK");
		InputStream in = link.getInputStream();
		byte[] answer = new byte[2];
		assertEquals(2, in.read(answer));
		assertArrayEquals("OK".getBytes("UTF-8"), answer);
		link.close();
		assertFalse(link.isConnected());
		try
		{
			// A malformed address fails with code 3 instead of opening a link.
			BluetoothConnection.connect("not an address");
			fail();
		}
		catch (BluetoothException e)
		{
			assertEquals(3, e.code);
		}
	}
}
