/*
 * Robolectric tests of the App activity and the Starter receiver. They cover start-up and its
 * error screen, the lifecycle, key and back handling, deep links, exit and restart, permission
 * requests, and the URLs and apps opened for the engine. Each test starts the app with
 * Host.start() and then drives it through the Device and Phone helpers or through direct calls,
 * running the main looper with idle() or Host.idle. Results are checked through the natives
 * recorded in EngineLog, read by calls() as comma-joined argument strings, a helper CoreDeviceTest
 * reuses. Static App and UIThread fields such as sActivity, executor and permissionRequests are
 * read after the calls.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.Button;

import engine.Engine;
import engine.EngineLog;
import engine.Host;

import host.Device;
import host.Phone;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreAppTest
{
	/** The calls of a native so far, each as its arguments joined by commas. */
	static List<String> calls(String name)
	{
		// Strings keep list comparisons short, and a null argument prints as null, as in the
		// deep-link checks.
		List<String> out = new ArrayList<>();
		for (EngineLog.Call call : EngineLog.calls(name))
		{
			StringBuilder sb = new StringBuilder();
			// A comma goes before every argument but the first, judged by whether anything has
			// been appended yet.
			for (Object arg : call.args)
				sb.append(sb.length() == 0 ? "" : ",").append(arg);
			out.add(sb.toString());
		}
		return out;
	}

	static void idle()
	{
		// Runs the tasks already due on the main looper without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aLogoNamedWithoutItsSizeIsPassedOverForTheSplash() throws Exception
	{
		// Only a logo named with its width alone is present. chooseSplash still returns the
		// width-by-height name, so the file named without both sizes is passed over.
		Device.assets(new String[] {"logo/logo_480.png", ""});
		App app = Host.start();
		assertEquals("logo/logo_480x800.png", Utils.chooseSplash(480, 800));
		assertSame(Engine.root, app.contentGroup);
	}

	@Test
	public void theErrorScreenShowsWhyTheLibrariesFailedToLoad()
	{
		// The property makes library loading fail with this message. Clearing it in finally keeps
		// a failed start from breaking later tests.
		System.setProperty("engine.failLibs", "error:dlopen failed: libstarter.so not found");
		try
		{
			Host.start();
		}
		finally
		{
			System.clearProperty("engine.failLibs");
		}
		// The more button reveals the full error text, which must begin with the
		// UnsatisfiedLinkError carrying the loader's message.
		Host.screen.findViewById(com.kl1c.mobil.sklad.R.id.error_btn_more).performClick();
		String shown = ((android.widget.TextView) Host.screen.findViewById(com.kl1c.mobil.sklad.R.id.error_text)).getText().toString();
		assertTrue(shown, shown.startsWith("java.lang.UnsatisfiedLinkError: dlopen failed: libstarter.so not found"));
	}

	@Test
	public void lifecycleLocaleMemoryOrientationAndKeysReachTheEngine()
	{
		App app = Host.start();
		// Stop and then start, after the start in Host.start, give the state reports true, false,
		// true.
		app.onStop();
		app.onStart();
		app.onLowMemory();
		Configuration french = new Configuration(app.getResources().getConfiguration());
		french.setLocale(Locale.FRANCE);
		app.onConfigurationChanged(french);
		// The same configuration twice gives only one locale change.
		app.onConfigurationChanged(french);
		// the device turns: reported once the new orientation has held for 555 ms
		app.orientationListener.onOrientationChanged(100);
		assertTrue(EngineLog.calls("App.NativeOnOrientationChanged").isEmpty());
		Host.idle(600);
		// 95 comes after 100 has held for 600 ms, past the 555 ms wait; a single report, 8, is
		// expected.
		app.orientationListener.onOrientationChanged(95);
		// keys nothing handles go to the engine; back is handled (tracked) on its way down and goes up as back
		assertFalse(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertFalse(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		assertTrue(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));

		assertEquals(Arrays.asList("true", "false", "true"), calls("App.NativeApplicationStateChanged"));
		assertEquals(1, EngineLog.calls("App.NativeOnLowMemory").size());
		assertEquals(1, EngineLog.calls("App.NativeOnLocaleChanged").size());
		assertEquals(Arrays.asList("8"), calls("App.NativeOnOrientationChanged"));
		// Each key report begins with the action (0 down, 1 up) and key code 29 for A. Back does
		// not appear here; it is reported through NativeOnBack instead.
		assertEquals(Arrays.asList("0,29,0,97", "1,29,0,97"), calls("App.NativeOnKeyEvent"));
		assertEquals(1, EngineLog.calls("App.NativeOnBack").size());
	}

	@Test
	public void backEndsTheContextMenuFirstThenGoesToTheEngine()
	{
		App app = Host.start();
		// Item titles, their ids, and a rect given as left, top, right, bottom in the root view's
		// coordinates.
		Engine.root.showContextMenu(new String[] {"Copy", "Paste"}, new int[] {1, 2}, new int[] {10, 20, 100, 40});
		assertNotNull(app.actionMode);
		// the toolbar shows the engine's items over the rect the engine gave, in screen coordinates
		int[] at = new int[2];
		Engine.root.getLocationOnScreen(at);
		// The root's screen offset is added to each edge, so 10,20,100,40 moves by at[0]
		// horizontally and by at[1] vertically.
		assertEquals(new Rect(10 + at[0], 20 + at[1], 100 + at[0], 40 + at[1]), app.actionModeHelper.contentRect);
		assertEquals("Paste", ((Button) app.actionModeHelper.itemsView.getChildAt(1)).getText().toString());
		assertTrue(app.actionModeHelper.toolbar.isShowing());

		// The first back only closes the action mode; the second reaches the engine.
		app.onBackPressed();
		assertNull(app.actionMode);
		assertTrue(EngineLog.calls("App.NativeOnBack").isEmpty());
		app.onBackPressed();
		assertEquals(1, EngineLog.calls("App.NativeOnBack").size());
	}

	@Test
	public void aSecondInstanceTakesOverTheViewsAndLinksReachTheEngine()
	{
		App first = Host.start();
		// Launching with a link while an instance runs finishes the first instance and moves the
		// engine's root under the new instance's container.
		App second = Device.launch("com.kl1c.mobil.sklad://doc/42");
		assertTrue(first.isFinishing());
		assertSame(second, App.sActivity);
		assertSame(Engine.root, second.contentGroup);
		assertSame(second.uiViewContainer, Engine.root.getParent());
		Device.link("com.kl1c.mobil.sklad://doc/43");
		// The launch link and the link delivered to the running app both arrive with false as the
		// second argument.
		assertEquals(Arrays.asList("com.kl1c.mobil.sklad://doc/42,false,null", "com.kl1c.mobil.sklad://doc/43,false,null"),
			calls("Starter.startWithDeepLink"));
	}

	@Test
	public void exitWaitsForTheEnginesTimersThenUnloadsAndALinkStartsTheAppAgain()
	{
		App app = Host.start();
		// Kept because exit clears UIThread.executor, and the test must still check that this
		// executor terminated.
		ScheduledThreadPoolExecutor executor = UIThread.executor;
		// A 300 ms timer is pending at exit. It must fire after NativeAppTerm and before
		// NativeUnLoadLibs, so exit waits for it.
		UIThread.dispatchTimer(5, 300);
		App.exit();
		idle();
		List<String> names = new ArrayList<>();
		for (EngineLog.Call call : EngineLog.all())
			names.add(call.name);
		assertEquals(Arrays.asList("App.NativeAppTerm", "UIThread.timerCallback", "App.NativeUnLoadLibs"),
			names.subList(names.indexOf("App.NativeAppTerm"), names.size()));
		assertTrue(executor.isTerminated());
		assertNull(UIThread.executor);
		assertTrue(app.isFinishing());

		// After exit a link launches a fresh instance. Init runs a second time, the link comes
		// with true as its second argument, and a new executor exists.
		App again = Device.launch("com.kl1c.mobil.sklad://doc/9");
		assertEquals(2, EngineLog.calls("App.NativeAppInit").size());
		assertSame(Engine.root, again.contentGroup);
		assertEquals(Arrays.asList("com.kl1c.mobil.sklad://doc/9,true,null"), calls("Starter.startWithDeepLink"));
		assertNotNull(UIThread.executor);
	}

	@Test
	public void eachPermissionRequestAnswersAtOnceWhenGrantedElseReportsTheUsersAnswer() throws Exception
	{
		Host.start();
		// Each kind maps to a static method request<Kind>Permission(long), found by reflection.
		String[] kinds = {"Camera", "Microphone", "Calendar", "Contacts", "Geolocation", "Storage", "DialNumber", "ReadCallLog",
			"HandlePhoneCalls", "SendSMS", "ReceiveSMS", "ReadSMSLog"};
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < kinds.length; i++)
		{
			java.lang.reflect.Method request = App.class.getMethod("request" + kinds[i] + "Permission", long.class);
			// Not yet granted, the call returns false and the answer comes later.
			// Device.permit(true) then reports it, for Camera as 0,true.
			assertEquals(kinds[i], false, request.invoke(null, i));
			Device.permit(true);
			expected.add(i + ",true");
			// Once granted, the request returns true at once and reports nothing, so the ids 100
			// to 111 never appear in the expected list.
			assertEquals(kinds[i], true, request.invoke(null, 100 + i));
		}
		assertEquals(expected, calls("App.NativeOnPermission"));
	}

	@Test
	public void deniedOrCancelledPermissionsReportFalseAndGrantedOnesNotAskedBeforeAreExplainedFirst()
	{
		Host.start();
		// A denied request returns false now, and then reports 1,false once refused.
		assertFalse(App.requestContactsPermission(1));
		Device.permit(false);
		// granted, but never asked by the app: the explanation, then the system's request
		Device.grant(new String[] {android.Manifest.permission.READ_SMS});
		// READ_SMS is granted but was never asked for by the app, so an explanation is shown
		// first. Its positive button leads to the system request, which Device.permit returns.
		assertFalse(App.requestReadSMSLogPermission(2));
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertArrayEquals(new String[] {android.Manifest.permission.READ_SMS}, Device.permit(true));
		Device.grant(new String[] {android.Manifest.permission.CALL_PHONE});
		// The negative button ends the request with false and makes no system request.
		assertFalse(App.requestDialNumberPermission(3));
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(Arrays.asList("1,false", "2,true", "3,false"), calls("App.NativeOnPermission"));
		// Nothing is left pending once every request has been answered.
		assertTrue(App.permissionRequests.isEmpty());
	}

	@Test
	public void urlsAndOtherAppsReportTheirResults() throws Exception
	{
		App app = Host.start();
		assertTrue(App.openURLWithType("tel:+15550100", "tel", 77));
		// A tel URL starts a DIAL intent, whose URI form is checked. The answer 0
		// (RESULT_CANCELED) is reported as 77,0.
		assertEquals("tel:+15550100#Intent;action=android.intent.action.DIAL;launchFlags=0x4000003;end", Device.answer(0, null));
		File report = new File(app.getFilesDir(), "report.pdf");
		Files.write(report.toPath(), "%PDF-1.4 report".getBytes());
		// A local file opens for viewing as application/pdf, through a content URI that the viewer
		// can read.
		assertTrue(App.openURLWithType(report.getPath(), "file", 78));
		Intent viewer = shadowOf(app).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		// the other app reads the file through the content URI it was given
		try (InputStream in = app.getContentResolver().openInputStream(viewer.getData()))
		{
			assertEquals("%PDF-1.4 report", new String(in.readAllBytes()));
		}
		Device.answer(Activity.RESULT_OK, null);
		// RESULT_OK is -1, so the viewer's answer is reported as 78,-1.
		assertEquals(Arrays.asList("77,0", "78,-1"), calls("App.NativeSetProcessResult"));

		// the engine starts an app from a worker thread and waits for its result
		FutureTask<Integer> pick = new FutureTask<>(() -> App.startDeviceApplication("android.intent.action.PICK",
			"content://contacts/people", "", "", "", "", null, true));
		new Thread(pick).start();
		// startDeviceApplication blocks its worker until the result arrives, so the test runs the
		// main looper in 10 ms steps until the activity has been started.
		while (shadowOf(app).peekNextStartedActivityForResult() == null)
			Host.idle(10);
		Device.answer(Activity.RESULT_OK, "content://contacts/people/7");
		assertEquals(Activity.RESULT_OK, (int) pick.get());
		assertEquals("content://contacts/people/7", App.getActivityResultData());

		int[] verified = {-1};
		Biometrics.verifyCallback = (result, message) -> verified[0] = result;
		// Request code 6000 goes to the biometric callback. A cancelled result gives it 1, and the
		// callback is then cleared.
		shadowOf(app).callOnActivityResult(6000, Activity.RESULT_CANCELED, null);
		assertEquals(1, verified[0]);
		assertNull(Biometrics.verifyCallback);
	}

	@Test
	public void appsThatAreNotThereFailWithoutHangingTheEngine() throws Exception
	{
		App app = Host.start();
		// With activity checking on, Robolectric throws ActivityNotFoundException for intents that
		// nothing resolves.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertFalse(App.openURLWithType("nothing:here", "", 1));
		assertEquals(0, App.startDeviceApplication("com.example.NOTHING", "", "", "", "", "", null, false));
		FutureTask<Integer> waiting = new FutureTask<>(() -> App.startDeviceApplication("com.example.NOTHING", "", "", "", "",
			"", null, true));
		new Thread(waiting).start();
		// Even the waiting call must return 0 instead of blocking its worker. No result is
		// reported and requestCounter stays 0.
		while (!waiting.isDone())
			Host.idle(10);
		assertEquals(0, (int) waiting.get());
		assertTrue(EngineLog.calls("App.NativeSetProcessResult").isEmpty());
		assertEquals(0, app.requestCounter);
	}

	@Test
	public void developerCommandsReachTheEngineOnlyWithTheDeveloperAsset() throws Exception
	{
		App app = Host.start();
		// Without the developer asset the command is ignored.
		Phone.broadcast("com.e1c.mobile.START_CMD", new String[] {"cmd", "/F/sdcard/base"});
		assertTrue(EngineLog.calls("Starter.startCmd").isEmpty());
		Device.assets(new String[] {"developer", ""});
		Phone.broadcast("com.e1c.mobile.START_CMD", new String[] {"cmd", "/F/sdcard/base /N admin"});
		// A template broadcast becomes one command: /U followed by the file URL of the template
		// path, then /DEBUGGERURL followed by the debug URL.
		Phone.broadcast("com.e1c.mobile.START_TEMPLATE", new String[] {"templatepath", "/sdcard/t.1cd", "debugUrl", "http://127.0.0.1:1560"});
		assertEquals(Arrays.asList("/F/sdcard/base /N admin", "/Ufile:///sdcard/t.1cd /DEBUGGERURLhttp://127.0.0.1:1560"),
			calls("Starter.startCmd"));

		// sent as an ordered broadcast, the command is answered with 12345
		Starter starter = new Starter();
		// The pending result makes onReceive see an ordered broadcast, and onReceive sets that
		// broadcast's result code to 12345.
		starter.setPendingResult(ReflectionHelpers.callStaticMethod(ShadowBroadcastPendingResult.class, "create",
			ClassParameter.from(int.class, 0), ClassParameter.from(String.class, null), ClassParameter.from(Bundle.class, null),
			ClassParameter.from(boolean.class, true)));
		starter.onReceive(app, new Intent("com.e1c.mobile.START_CMD").putExtra("cmd", "/F/x"));
		assertEquals(12345, starter.getResultCode());
		// an intent without an action is no command
		new Starter().onReceive(app, new Intent());
		// Three commands in all: the two broadcasts and the ordered one; the intent without an
		// action adds none.
		assertEquals(3, EngineLog.calls("Starter.startCmd").size());

		// with the app closed, a command starts it and engine init gets it
		App.exit();
		idle();
		Device.destroy();
		// With no instance running, the command launches App, and the launch passes it as the
		// first argument of the second NativeAppInit.
		Phone.broadcast("com.e1c.mobile.START_CMD", new String[] {"cmd", "/F/sdcard/other"});
		Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(App.class.getName(), launch.getComponent().getClassName());
		Device.launch(null);
		assertEquals("/F/sdcard/other", EngineLog.calls("App.NativeAppInit").get(1).args[0]);
	}
}
