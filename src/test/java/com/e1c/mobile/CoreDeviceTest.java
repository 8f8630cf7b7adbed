/*
 * Robolectric tests of device services: screen and system information, the snapshot, the battery
 * level, the proximity sensor, network information, the flashlight, UI-thread dispatch and the
 * clipboard. Each test starts the app with Host.start() and, where needed, sets up the device
 * through the Device and Devices helpers. It then checks the values returned, or the natives
 * recorded in EngineLog through CoreAppTest.calls. Two tests first reset static fields of App or
 * Clipboard, which otherwise keep the values left by earlier tests in the same process.
 */
package com.e1c.mobile;

import static com.e1c.mobile.CoreAppTest.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraMetadata;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import engine.Devices;
import engine.Engine;
import engine.EngineLog;
import engine.Host;

import host.Device;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreDeviceTest
{
	@Test
	public void deviceInformationComesFromTheScreenAndTheSystem()
	{
		// Robolectric's default screen: 320x470 px at 160 dpi, with a 24 px status bar
		App app = Host.start();
		// The work area leaves out the 24 px status bar, so its height is 446.
		assertEquals(new Point(320, 470), Utils.getScreenSize());
		assertEquals(160, Utils.getScreenDpi());
		assertEquals(new Rect(0, 0, 320, 470 - 24), Utils.getWorkArea());
		assertEquals("15", Utils.getOsVersion());
		assertEquals(35, Utils.getAndroidVersionCode());
		assertEquals(app.getFilesDir().getAbsolutePath(), Utils.getDataDirectory());
		assertEquals(app.getExternalFilesDir(null).getAbsolutePath(), Utils.getExchangeDirectory());

		// keepScreenOn sets and clears FLAG_KEEP_SCREEN_ON on the activity's window.
		App.keepScreenOn(true);
		assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		App.keepScreenOn(false);
		assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// the snapshot is the engine's content as drawn
		IView red = UIView.create(7);
		// A red view is synced into the root; after 50 ms of idling the snapshot is red at 50,50
		// and white at 300,300, outside the view.
		Engine.sync(red, "bounds=0,0,100,100 position=50,50 bg=#FFFF0000");
		Engine.root.doSyncChildren(new IView[] {red});
		Host.idle(50);
		Bitmap snapshot = App.createSnapshot();
		assertEquals(Color.RED, snapshot.getPixel(50, 50));
		assertEquals(Color.WHITE, snapshot.getPixel(300, 300));
	}

	@Test
	public void theBatteryIsLowAtElevenPercentReadAtMostEveryThirtySeconds()
	{
		Host.start();
		// a new process
		App.lastBatteryCheck = 0;
		App.batteryLevel = 0;
		assertTrue(App.isLowBattery());
		Device.battery(12, 100);
		assertFalse(App.isLowBattery());
		// The drop to 11 is not seen yet, because the level read moments ago is reused for 30
		// seconds.
		Device.battery(11, 100);
		assertFalse(App.isLowBattery());
		// Moving the last check back by 30000 ms forces a new reading, and 11 counts as low.
		App.lastBatteryCheck -= 30000;
		assertTrue(App.isLowBattery());
	}

	@Test
	public void proximityReachesTheEngineWhileTheSensorIsOn()
	{
		Host.start();
		// Without a proximity sensor, activation registers no listener.
		App.makeProximitySensorActive(true);
		assertNull(App.proximityListener);
		Devices.proximitySensor();
		// With a sensor, activation holds a wake lock; a reading of 0 reports true and a reading
		// of 5 reports false.
		App.makeProximitySensorActive(true);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Devices.proximity(0);
		Devices.proximity(5);
		// After deactivation, readings no longer reach the engine and the wake lock is released.
		App.makeProximitySensorActive(false);
		Devices.proximity(0);
		assertEquals(Arrays.asList("true", "false"), calls("App.NativeOnProximityStateChanged"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void networkInformationFollowsTheActiveNetwork()
	{
		Host.start();
		InternetConnectionInformationImpl info = new InternetConnectionInformationImpl();
		// Speed, type and roaming code for four networks: LTE while roaming gives 15000 and 0, NR
		// at home gives 1000 and 1, Wi-Fi gives 2000 and 2, and no network (type -1) gives 0 and
		// 2.
		Device.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true);
		assertEquals(Arrays.asList(15000, ConnectivityManager.TYPE_MOBILE, 0),
			Arrays.asList(info.getExpectedConnectionSpeed(), info.getInternetConnectionType(), info.getRoamingUsage()));
		Device.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, false);
		assertEquals(Arrays.asList(1000, ConnectivityManager.TYPE_MOBILE, 1),
			Arrays.asList(info.getExpectedConnectionSpeed(), info.getInternetConnectionType(), info.getRoamingUsage()));
		Device.network(ConnectivityManager.TYPE_WIFI, 0, false);
		assertEquals(Arrays.asList(2000, ConnectivityManager.TYPE_WIFI, 2),
			Arrays.asList(info.getExpectedConnectionSpeed(), info.getInternetConnectionType(), info.getRoamingUsage()));
		Device.network(-1, 0, false);
		assertEquals(Arrays.asList(0, -1, 2),
			Arrays.asList(info.getExpectedConnectionSpeed(), info.getInternetConnectionType(), info.getRoamingUsage()));
	}

	@Test
	public void theFlashlightUsesCamera2OrTheLegacyCameraAndIsOffWithoutAFlash()
	{
		Host.start();
		// Camera 0 has hardware level 3 and a flash, so support is reported and its torch follows
		// on and off.
		Device.camera("0", CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3, true);
		DeviceToolsManager tools = new DeviceToolsManager();
		assertTrue(tools.flashlightSupported());
		tools.turnFlashlightOn(true);
		assertTrue(Device.torch("0"));
		DeviceToolsManager.turnFlashlightOff();
		assertFalse(Device.torch("0"));
	}

	@Test
	public void theLegacyFlashlightHoldsTheCameraWithItsTorchOnlyWhileOn()
	{
		Host.start();
		// no Camera2 camera: the legacy camera, which has a flash if the system says so
		Device.feature(PackageManager.FEATURE_CAMERA_FLASH, false);
		DeviceToolsManager tools = new DeviceToolsManager();
		assertFalse(tools.flashlightSupported());
		tools.turnFlashlightOn(true);
		assertNull(((DeviceToolsManager.LegacyFlashController) tools.flashController).camera);

		Device.feature(PackageManager.FEATURE_CAMERA_FLASH, true);
		// With the flash feature, turning on opens the camera in torch mode with its preview
		// running; turning off releases it and clears the field.
		tools.turnFlashlightOn(true);
		Camera camera = ((DeviceToolsManager.LegacyFlashController) tools.flashController).camera;
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertTrue(shadowOf(camera).isPreviewing());
		tools.turnFlashlightOn(false);
		assertTrue(shadowOf(camera).isReleased());
		assertNull(((DeviceToolsManager.LegacyFlashController) tools.flashController).camera);
	}

	@Test
	public void timersAndWorkItemsComeBackOnTheExecutorAndEachUcallOnTheUiThread() throws Exception
	{
		Host.start();
		long start = System.nanoTime();
		// The main looper is not run, so the timer (id 7, 300 ms) and the work item (id 8) must
		// call back on the executor's threads.
		UIThread.dispatchTimer(7, 300);
		UIThread.dispatchWorkItem(8);
		// the UI thread does not run here: what comes back, comes on the executor's threads
		while (EngineLog.calls("UIThread.timerCallback").isEmpty() && System.nanoTime() - start < 5_000_000_000L)
			Thread.sleep(10);
		// Polls for at most 5 seconds; the timer must not fire before 300 ms have passed.
		assertTrue(System.nanoTime() - start >= 300_000_000L);
		assertEquals(Arrays.asList("7"), calls("UIThread.timerCallback"));
		assertEquals(Arrays.asList("8"), calls("UIThread.workItemCallback"));

		// ucall from a thread other than the main one is queued to the main looper. Nothing runs
		// until the looper is idled, then calls 1 and 2 run in order, followed by one hourglass
		// sync.
		Thread engine = new Thread(() -> {
			UIThread.ucall(1);
			UIThread.ucall(2);
			UIThread.syncHourglassOnUIThread();
		});
		engine.start();
		engine.join();
		assertTrue(EngineLog.calls("UIThread.PerformOnSystemThread").isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("1", "2"), calls("UIThread.PerformOnSystemThread"));
		assertEquals(1, EngineLog.calls("UIThread.NativeHourglassSync").size());
	}

	@Test
	public void theClipboardCarriesTextDatesNumbersAndHtmlAndReportsChanges()
	{
		App app = Host.start();
		// a new process
		Clipboard.primaryClipListener = null;
		Clipboard.setClipboardListener(true);
		Clipboard.setPlainText("Hello");
		assertEquals("Hello", Clipboard.getPlainText());
		// Plain text gives type 0 only.
		assertEquals(Arrays.asList(true, false, false), Arrays.asList(Clipboard.hasType(0), Clipboard.hasType(1), Clipboard.hasType(2)));
		Clipboard.setDate("20240131120000", "31.01.2024");
		// A date is stored with its text form: the plain text is the displayed date, and no number
		// is present.
		assertEquals(Arrays.asList("20240131120000", "31.01.2024", null), Arrays.asList(Clipboard.getDate(), Clipboard.getPlainText(), Clipboard.getNumeric()));
		Clipboard.setNumeric("3.14", "3,14");
		// A numeric clip offers types 0 and 2 but not type 1.
		assertEquals(Arrays.asList(true, false, true), Arrays.asList(Clipboard.hasType(0), Clipboard.hasType(1), Clipboard.hasType(2)));
		assertEquals("3.14", Clipboard.getNumeric());
		Clipboard.setHtmlText("<b>Bold</b> text", "Bold text");
		assertEquals("<b>Bold</b> text", Clipboard.getHtml());
		Clipboard.setRTF("{\\rtf1 Bold}");
		assertEquals("{\\rtf1 Bold}", Clipboard.getRTF());
		// Each of the five setters reported one change while the listener was on.
		assertEquals(5, EngineLog.calls("Clipboard.NativeOnClipboardChange").size());

		// another app puts HTML only: it is text, converted
		Clipboard.setClipboardListener(false);
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(
			new ClipData("web", new String[] {"text/html"}, new ClipData.Item("", "Bold <b>text</b>")));
		// HTML from another app counts as type 0 text, with the tags dropped for the plain text,
		// but not as type 3. With the listener off, no change is reported.
		assertTrue(Clipboard.hasType(0));
		assertEquals("Bold text", Clipboard.getPlainText());
		assertFalse(Clipboard.hasType(3));
		assertEquals(5, EngineLog.calls("Clipboard.NativeOnClipboardChange").size());
	}
}
