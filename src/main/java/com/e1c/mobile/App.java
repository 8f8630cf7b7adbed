/*
 * Hosts the single Android activity through which a native runtime drives the UI and reaches
 * platform services. The first instance shows a splash view and starts a background thread that
 * loads the native libraries and then finishes initialization on the UI thread. A later instance
 * instead takes over the views of the previous one, and the static sActivity is moved to it so the
 * static helpers work on the current window. Static methods kept for the native side handle
 * permissions, downloads, sensors, intents and screen settings, while the Native* declarations
 * carry events back. Calls that wait for another activity's result park the caller on resultSignal
 * until onActivityResult signals it.
 */
package com.e1c.mobile;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import app.capture.listeners.AdsInitializer;
import app.capture.listeners.ActionModeImpl;
import app.capture.listeners.ActionModeCallbackAdapter;
import app.capture.listeners.ActionModeDecorHelper;
import app.capture.listeners.ErrorMessageRunnable;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class App extends Activity implements Runnable
{
	// currently active instance of the activity
	@SuppressLint("StaticFieldLeak")
	@Keep
	public static App sActivity;

	// object that gathers and sends statistics
	@Keep
	public static Object sStatisticsAppMetricaObject;

	/**
	 * Created in onCreate and cleared in onDestroy; the rotation observer, onStart and onStop
	 * check it for null before use.
	 */
	public OrientationListener orientationListener;
	/**
	 * Mirrors the system auto-rotate setting and is true when ACCELEROMETER_ROTATION reads 0;
	 * OrientationListener.enable refuses to start sensing while it is true.
	 */
	public boolean autoRotateDisabled;
	/**
	 * Registered by the OrientationListener constructor and unregistered in onDestroy; the Handler
	 * binds to the looper of the thread constructing the activity, so onChange runs there.
	 */
	public ContentObserver rotationObserver = new ContentObserver(new Handler())
	{
		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			if (orientationListener != null)
			{
				// A missing setting reads as 0, which counts as disabled. The listener is toggled
				// only when the value actually flips, so repeated notifications with the same
				// value do nothing.
				boolean disabled = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
				if (autoRotateDisabled != disabled)
				{
					autoRotateDisabled = disabled;
					if (autoRotateDisabled)
					{
						orientationListener.disable();
					}
					else
					{
						orientationListener.enable();
					}
				}
			}
		}
	};
	
	/**
	 * Result slots for startDeviceApplication: cleared before each start, filled by
	 * onActivityResult for request code 2000 and read through the getters after the waiting call
	 * returns.
	 */
	public static int startResultCode;
	public static String activityResultData;
	public static Bundle activityResultExtras;
	public static int activityRequestCode;
	public static Intent pendingIntent;
	/**
	 * Set when the target activity could not be started; cleared at the start of every startIntent
	 * call.
	 */
	public static boolean startFailed;
	/**
	 * Blocks the caller of startIntent with wait set until onActivityResult or a start failure
	 * signals it.
	 */
	public static final WaitSignal resultSignal = new WaitSignal();

	/**
	 * Ring buffer mapping request codes 1000..1099 to native callback ids for openURLWithType;
	 * requestCounter is the next slot and wraps at 100, so the 101st call reuses slot 0.
	 */
	public final long[] activityResultCodes = new long[100];
	public int requestCounter;

	/**
	 * uiViewContainer is the root shown once content exists, contentGroup is the native-built
	 * content inside it, and splashView is shown until the first show call and then set to null. A
	 * new instance copies all three from the previous one in onCreate.
	 */
	public UIView uiViewContainer;
	public ViewGroup contentGroup;
	public View splashView;

	public Locale locale;

	/**
	 * Compared with each new configuration so lifecycle listeners hear only about real orientation
	 * changes.
	 */
	public int orientation; // configuration orientation
	/**
	 * Whether super handled the last ACTION_DOWN; the matching ACTION_UP is then treated as
	 * handled too, so native code never gets an up without its down.
	 */
	public boolean keyDownHandled;

	/**
	 * State of the active floating action mode: the decor helper, the mode itself, the anchor view
	 * and the pre-draw listener on that view. detachActionModeHelper clears all of them except
	 * actionMode.
	 */
	public ActionModeDecorHelper actionModeHelper;
	public ActionModeImpl actionMode;
	public View actionModeAnchor;
	public ViewTreeObserver.OnPreDrawListener preDrawListener;

	/**
	 * True between onStart and onStop; show passes it to native code as the current active state.
	 */
	public boolean started;
	
	/**
	 * Pending requests awaiting an answer; each is removed when its result or a dialog cancel is
	 * delivered. Matching uses the request code, so the first pending entry with that code wins.
	 */
	public static ArrayList<PermissionRequest> permissionRequests = new ArrayList<>();

	/**
	 * deviceOrientation is the orientation last committed to the window or to native code, while
	 * currentOrientation follows the sensor; -1 means not read yet.
	 */
	public static int deviceOrientation = -1;
	public static int currentOrientation = -1;
	/**
	 * Time at which currentOrientation last changed, or 0 once that change has been committed.
	 */
	public static long orientationChangeTime;

	/**
	 * Pairs a request code with the native callback id that must receive the answer.
	 */
	public interface PermissionRequest
	{
		long getCallbackId();

		int getRequestCode();
	}
  
	/**
	 * Ids of enqueued downloads still waiting for completion, and the lock for all download
	 * bookkeeping. The completion receiver is registered exactly while this list is non-empty.
	 */
	public static final List<Long> downloadIds = new ArrayList<Long>();
	/**
	 * Fetched in onStart; downloadFileWithUrl needs it to be set.
	 */
	public static DownloadManager downloadManager;
	public static BroadcastReceiver downloadReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			synchronized (downloadIds)
			{
				// A missing extra yields 0, the same value downloadFileWithUrl returns on failure.
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				// Because id is a long, this resolves to remove(Object) with a boxed Long, not
				// remove(int index); an id that was never added leaves the list unchanged.
				downloadIds.remove(id);
				
				// Unregisters once the last pending download finishes, so the next enqueue
				// registers again.
				if (downloadIds.isEmpty())
				{
					sActivity.unregisterReceiver(downloadReceiver);
				}

				// Native code is told about every completion broadcast received, including ids not
				// found in the list.
				NativeDownloadTaskComplete(id);
			}
		}
	};

	/**
	 * Enqueues a download over Wi-Fi or mobile data, not while roaming, into the file at path,
	 * with a notification on completion, and returns the download id.
	 */
	@Keep
	public static long downloadFileWithUrl(String url, String path)
	{
		synchronized (downloadIds)
		{
			// Returns 0 when enqueue throws. In that case no id is added and nothing is registered.
			long id = 0;
			try
			{
				id = downloadManager.enqueue(new DownloadManager.Request(Uri.parse(url))
					.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
					.setAllowedOverRoaming(false)
					.setVisibleInDownloadsUi(true)
					.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
					.setDestinationUri(Uri.fromFile(new File(path))));
				// Registers before adding the first id so its completion is caught; later enqueues
				// reuse the same registration.
				if (downloadIds.isEmpty())
				{
					sActivity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
				}
				downloadIds.add(id);
			}
			catch (Exception e)
			{
			}
			return id;
		}
	}

	/**
	 * Proximity state: all three are set together while the sensor is active and cleared together
	 * when it is switched off.
	 */
	public static PowerManager.WakeLock proximityWakeLock = null;
	public static Sensor proximitySensor = null;
	public static SensorEventListener proximityListener = null;

	/**
	 * Switches the proximity sensor on or off. Calling with true twice first switches off the
	 * listener and wake lock of the first call.
	 */
	@Keep
	public static void makeProximitySensorActive(boolean active)
	{
		// The off branch returns early when no sensor was found, so switching off before any on
		// does nothing.
		if (active)
		{
			makeProximitySensorActive(false);
			SensorManager sensorManager = (SensorManager) sActivity.getSystemService(Context.SENSOR_SERVICE);
			// Devices without a proximity sensor leave proximitySensor null and register nothing.
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			proximitySensor = sensor;
			if (sensor == null)
			{
				return;
			}

			proximityListener = new SensorEventListener()
			{
				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy)
				{
				}

				@Override
				public void onSensorChanged(SensorEvent event)
				{
					if (event.sensor.getType() == Sensor.TYPE_PROXIMITY)
					{
						// Reports near only for a reading of exactly 0.0; any other distance
						// counts as far.
						NativeOnProximityStateChanged(event.values[0] == 0.0f);
					}
				}
			};
			sensorManager.registerListener(proximityListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);

			// The screen-off wake lock is taken only from Lollipop on; below that only the
			// listener runs.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				proximityWakeLock = ((PowerManager) sActivity.getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ProximityWakeLock:");
				if (!proximityWakeLock.isHeld())
				{
					proximityWakeLock.acquire();
				}
			}
		}
		else
		{
			// Nothing was registered when no sensor was found, so there is nothing to undo.
			if (proximitySensor == null)
			{
				return;
			}

			((SensorManager) sActivity.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(proximityListener, proximitySensor);

			PowerManager.WakeLock lock = proximityWakeLock;
			if (lock != null && lock.isHeld())
			{
				proximityWakeLock.release();
			}

			proximitySensor = null;
			proximityWakeLock = null;
			proximityListener = null;
		}
	}

	public static native void NativeAppTerm();

	public static native void NativeOnBack();

	public static native void NativeApplicationStateChanged(boolean activeState);

	public static native void NativeOnKeyEvent(int action, int keycode, int meta, int unicode);

	public static native void NativeSetProcessResult(long id, int result);

	public static native void NativeOnLocaleChanged();

	public static native void NativeOnLowMemory();

	public static native void NativeOnOrientationChanged(int newOrientation);
	
	public static native void NativeOnPermission(long callbackPtr, boolean granted);

	public static native void NativeDownloadTaskComplete(long downloadId);

	public static native void NativeOnProximityStateChanged(boolean near);

	/**
	 * Fraction of full charge: level divided by scale at or below 0.11 counts as low.
	 */
	private static final float BATTERY_LOW_LEVEL = 0.11f;
	public static long lastBatteryCheck; 
	public static float batteryLevel;

	/**
	 * Reads the battery at most once per 30 seconds and otherwise reuses batteryLevel. Example:
	 * level 10 of scale 100 gives 0.10, which is low; 12 of 100 gives 0.12, which is not.
	 */
	@Keep
	public static boolean isLowBattery()
	{
		boolean lowBattery = false;

		long nowCheck = System.currentTimeMillis();

		if (sActivity != null && (lastBatteryCheck == 0 || ((nowCheck - lastBatteryCheck) >= 30000))) // 30 seconds
		{
			Intent intent = sActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (intent != null)
			{
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// A reading with a missing extra (-1) keeps the previous level and does not
				// restart the 30 second timer, so the next call reads again.
				if (level >= 0 && scale >= 0)
				{
					batteryLevel = (float) level / (float) scale;
					lastBatteryCheck = nowCheck;
				}
			}
		}

		if (batteryLevel <= BATTERY_LOW_LEVEL)
		{
			lowBattery = true;
		}
		return lowBattery;
	}

	/**
	 * Any keyboard type other than undefined or no-keys counts as connected.
	 */
	@Keep
	public static boolean isHardKeyboardConnected()
	{
		return sActivity.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_UNDEFINED &&
			sActivity.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
	}

	/**
	 * Routes the result to the first pending request with the same code. The request counts as
	 * allowed only when at least one result came back and every result is granted, so an empty
	 * result array counts as denied.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
	{
		for (PermissionRequest pr : permissionRequests)
		{
			if (requestCode == pr.getRequestCode())
			{
				long callbackId = pr.getCallbackId();
				boolean allow = results.length > 0;
				for (int result : results)
				{
					if (result != PackageManager.PERMISSION_GRANTED)
					{
						allow = false;
						break;
					}
				}

				if (allow)
				{
					// remember the granted permissions
					SharedPreferences.Editor prefs = sActivity.getSharedPreferences("prefs.dat", Activity.MODE_PRIVATE).edit();			
					// Each granted permission name is stored as both key and value;
					// requestPermissions checks these keys when force is set.
					for (String val : permissions)
					{
						prefs.putString(val, val);
					}
					prefs.commit();
				}
				else
				{
					Utils.removePreferences(permissions);
				}

				NativeOnPermission(callbackId, allow);
				// The list is modified inside the loop but the method returns at once, so
				// iteration never continues over the changed list.
				permissionRequests.remove(pr);
				return;
			}
		}

		// Codes matching no pending request get the default handling.
		super.onRequestPermissionsResult(requestCode, permissions, results);
	}

	/**
	 * Returns true when every permission is already granted, and always before Marshmallow;
	 * otherwise it starts a request and returns false, and the answer arrives later through
	 * NativeOnPermission with callbackId. With force, even fully granted permissions go once
	 * through the explaining dialog unless all their names are already stored in prefs.dat.
	 */
	@SuppressLint("NewApi")
	public static boolean requestPermissions(
		final long callbackId, String[] permissions, String rationale, final int requestCode, boolean force)
	{
		boolean allow = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			int allows = 0;
			int denies = 0;
			// denies counts permissions that are not granted and for which the system suggests a
			// rationale; a permission not granted without that suggestion is counted in neither
			// total.
			for (String val : permissions)
			{
				int state = sActivity.checkSelfPermission(val);
				if (state == PackageManager.PERMISSION_GRANTED)
				{
					allows++;
				}
				else if (sActivity.shouldShowRequestPermissionRationale(val))
				{
					// User denied the permission. Let's explain him why it should be enabled.
					denies++;
				}
			}
			allow = allows == permissions.length;
			
			if (allow && force)
			{
				SharedPreferences prefs = sActivity.getSharedPreferences("prefs.dat", Activity.MODE_PRIVATE);
				boolean preventRequest = true;
				for (String key : permissions)
				{
					preventRequest = prefs.contains(key);
					if (preventRequest == false)
					{
						break;
					}
				}
				// An empty permission list never counts as already asked.
				preventRequest = preventRequest && permissions.length > 0;

				if (!preventRequest)
				{
					// Permissions were not asked previously.
					final PermissionRequest currentRequest = new PermissionRequest()
					{
						public int getRequestCode()
						{
							return requestCode;
						}

						public long getCallbackId()
						{
							return callbackId;
						}
					};
					
					permissionRequests.add(currentRequest);
					sActivity.runOnUiThread(new PermissionRequestDialog(rationale, permissions, requestCode, callbackId, currentRequest));
									
					return false;
				}
			}			
			
			// At least one permission is missing: the pending request is registered before
			// anything is shown so the result can be matched to it.
			if (!allow)
			{
				final PermissionRequest currentRequest = new PermissionRequest()
				{
					public int getRequestCode()
					{
						return requestCode;
					}

					public long getCallbackId()
					{
						return callbackId;
					}
				};
				
				permissionRequests.add(currentRequest);
				if (denies > 0)
				{
					// Permissions were not granted or some of them were denied. In second case we should explain him why it should be enabled.
					sActivity.runOnUiThread(new PermissionRationaleDialog(rationale, permissions, requestCode));
				}
				else
				{
					// Permissions were not granted currently.
					sActivity.requestPermissions(permissions, requestCode);
				}
			}
		}
		return allow;
	}

	// asks for permissions that were not requested before and remembers that they were asked
	private static class PermissionRequestDialog implements Runnable
	{
		/**
		 * Holds the rationale text, permissions, request code and callback id; the pending request
		 * is kept so the cancel paths can remove it.
		 */
		private String message;
		final private String [] permissionPack;
		final private int requestCode;
		final private long callbackId;
		final private PermissionRequest currentRequest;

		public PermissionRequestDialog(String message, String[] permissionPack, int requestCode, long callbackId, PermissionRequest currentRequest)
		{
			this.message = message;
			this.permissionPack = permissionPack;
			this.requestCode = requestCode;
			this.callbackId = callbackId;
			this.currentRequest = currentRequest;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void run()
		{
			// Both buttons store every permission name in prefs.dat, marking them as asked, so a
			// later forced request skips this dialog.
			final SharedPreferences prefs = sActivity.getSharedPreferences("prefs.dat", Activity.MODE_PRIVATE);
			final SharedPreferences.Editor ed = prefs.edit();
			// The action bar is shown before the dialog when the activity has one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && sActivity.getActionBar() != null)
			{
				sActivity.getActionBar().show();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(sActivity);
			builder.setTitle(Utils.NativeLoadString("a35fc9b3965d hint"));
			builder.setMessage(message);
			builder.setCancelable(false);
			// OK asks the system; the answer then comes through onRequestPermissionsResult, which
			// also removes the pending request.
			builder.setPositiveButton(Utils.NativeLoadString("c9eebdad1e6b button ok"),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						for (String key : permissionPack)
						{
							ed.putString(key, key);
						}
						ed.commit();
						sActivity.requestPermissions(permissionPack, requestCode);
					}
				});
			// Cancel answers native code with false at once and drops the pending request without
			// asking the system.
			builder.setNegativeButton(Utils.NativeLoadString("5d89098fb4da button cancel"),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						for (String key : permissionPack)
						{
							ed.putString(key, key);
						}
						ed.commit();
						NativeOnPermission(callbackId, false);
						permissionRequests.remove(currentRequest);
					}
				});
			// setCancelable(false) keeps back and outside taps from cancelling; if the dialog is
			// cancelled anyway, native code is answered with false and the request dropped.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					dialog.cancel();
					NativeOnPermission(callbackId, false);
					permissionRequests.remove(currentRequest);
				}
			});

			builder.show();
		}
	}

	// explains why the permissions are needed before requesting them again
	private static class PermissionRationaleDialog implements Runnable
	{
		private String message;
		final private String [] permissionPack;
		final private int requestCode;
		
		public PermissionRationaleDialog(String message, String[] permissionPack, int requestCode)
		{
			this.message = message;
			this.permissionPack = permissionPack;
			this.requestCode = requestCode;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void run()
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && sActivity.getActionBar() != null)
			{
				sActivity.getActionBar().show();
			}

			// Shows the rationale with only an OK button; OK asks the system again, and the
			// pending request added by requestPermissions is resolved in
			// onRequestPermissionsResult.
			AlertDialog.Builder builder = new AlertDialog.Builder(sActivity);
			builder.setTitle(Utils.NativeLoadString("a35fc9b3965d hint"));
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setPositiveButton(
				Utils.NativeLoadString("c9eebdad1e6b button ok"),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
						sActivity.requestPermissions(permissionPack, requestCode);
					}
				});

			builder.show();
		}
	}

	public static native boolean NativeLoadLibs();
	public static native void NativeUnLoadLibs();
	
	/**
	 * Loads an optional library; a missing one is ignored so startup continues without it.
	 */
	public final void loadNativeLibrary (String name)
	{
		try
		{
			System.loadLibrary(name);
		}
		catch (UnsatisfiedLinkError e)
		{
		}

	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		// A VIEW intent with data is a deep link; it is parked in Starter and consumed once the
		// native side is ready, either in run or below when content already exists.
		Uri deepLinkUri = intent.getData();

		String intentAction = intent.getAction();
		if (Intent.ACTION_VIEW.equals(intentAction) && deepLinkUri != null)
		{
			Starter.deepLink = deepLinkUri.toString();
			Starter.deepLinkExtras = intent.getExtras();
		}

		// Hardware acceleration is requested only when UIView reports Lollipop or later.
		if (!UIView.isPreLollipop)
		{
			getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		Configuration cf = getResources().getConfiguration();
		orientation = cf.orientation;
		locale = cf.locale;

		// A non-null sActivity means an instance is already running in this process; its views are
		// reused instead of starting native initialization again.
		App previous = sActivity;
		if (previous == null)
		{
			// first start of each session
			UIView.needsLayerCheck = UIView.isPreLollipop;
			UIView.layerType = View.LAYER_TYPE_NONE;

			sActivity = this;
			splashView = createSplashView(this);
		
			setContentView(splashView);
			
			// initializing C++ runtime environment
			new Thread(this).start();
		}
		else
		{
			// taking over the views of the previous instance

			previous.setContentView(new View(previous));		

			// The previous window got a blank view first, which detaches the shared views from it
			// so they can be attached to this window; a view may have only one parent.
			splashView = previous.splashView;
			uiViewContainer = previous.uiViewContainer;
			contentGroup = previous.contentGroup;

			sActivity = this;

			// Content already exists, so the stored notification and any deep link are delivered
			// now rather than by run.
			if (uiViewContainer != null)
			{
				setContentView(uiViewContainer);

				//lets flush notification
				PushNotificationService.storeNotification(getIntent());
				String link = Starter.deepLink;
				if (link != null)
				{
					Starter.startWithDeepLink(link, false, Starter.deepLinkExtras);
					Starter.deepLink = null;
					Starter.deepLinkExtras = null;
				}
			}
			else
			{
				setContentView(splashView);
			}

			// The old instance is finished only after sActivity points here, so its onDestroy
			// skips the global cleanup guarded by sActivity == this.
			previous.finish();
		}

		orientationListener = new OrientationListener(this);

		// The statistics class is looked up by name so the app runs when it is not packaged; any
		// failure leaves the field null, and the next onCreate tries again.
		if (sStatisticsAppMetricaObject == null)
		{
			try
			{
				Class<?> statisticClass = Class.forName("com.e1c.mobile.statistics.StatisticsAppMetrica");

				Constructor<?> ctor = statisticClass.getDeclaredConstructor(Activity.class);
				sStatisticsAppMetricaObject = ctor.newInstance(this);
				Method startMethod = statisticClass.getMethod("start");
				startMethod.invoke(sStatisticsAppMetricaObject);
			}
			catch (Throwable t)
			{
			}
		}
	}
	
	/**
	 * Watches the orientation sensor and commits a new orientation only after it has held for more
	 * than 555 ms.
	 */
	public class OrientationListener extends OrientationEventListener
	{
		public OrientationListener(Activity activity)
		{
			super(activity);

			// Fixes the requested orientation to the current one; later changes are applied by
			// onOrientationChanged.
			currentOrientation = Utils.getCurrentOrientation();
			deviceOrientation = currentOrientation;
			setRequestedOrientation(deviceOrientation);

			autoRotateDisabled =
					Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;

			getContentResolver().registerContentObserver(
				Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver);

			// With auto-rotate off the listener stays disabled; the rotation observer enables it
			// when the setting changes.
			if (autoRotateDisabled)
			{
				disable();
			}
		}

		/**
		 * Refuses to enable while auto-rotate is off, so onStart cannot turn sensing on against
		 * the system setting.
		 */
		@Override
		public void enable()
		{
			if (!autoRotateDisabled)
			{
				super.enable();
			}
		}

		@Override
		public void onOrientationChanged(int orientation)
		{
			int newOrientation = currentOrientation;
			// -1 marks an unknown angle, as when the device lies flat; the last committed
			// orientation is then restored as current.
			if (orientation != -1)
			{
				// Quantizes the angle to a rotation index 0..3 with boundaries at 45, 135, 225 and
				// 315 degrees, counted opposite to the sensor angle. Examples: 10 gives (395 %
				// 360) / 90 = 0, 90 gives 315 / 90 = 3, 180 gives 225 / 90 = 2, 270 gives 135 / 90
				// = 1.
				int quantizedOrientation = ((405 - orientation) % 360) / 90;
				newOrientation = Utils.rotationToOrientation(quantizedOrientation);
				if (currentOrientation != newOrientation)
				{
					// The timer restarts on every change, so a brief swing away and back ends with
					// current equal to device and nothing is committed.
					orientationChangeTime = System.currentTimeMillis();
					currentOrientation = newOrientation;
				}
			}
			else
			{
				if (currentOrientation != deviceOrientation)
				{
					orientationChangeTime = System.currentTimeMillis();
					currentOrientation = deviceOrientation;
				}
			}

			long timeFromSettingNewOrientation = 0;
			long ROTATE_DELAY = 555; // 555 ms
			// A commit happens only on a sensor event arriving more than ROTATE_DELAY after the
			// last change. Example: a change at 0 ms with events at 300 ms and 600 ms is committed
			// at 600 ms.
			if (orientationChangeTime != 0)
			{
				timeFromSettingNewOrientation = (System.currentTimeMillis() - orientationChangeTime);

				if (timeFromSettingNewOrientation > ROTATE_DELAY)
				{
					orientationChangeTime = 0;

					if (deviceOrientation != currentOrientation)
					{
						ViewGroup content = contentGroup;
						deviceOrientation = currentOrientation;
						// With native content present, native code decides how to rotate; while
						// only the splash is shown, the requested orientation is set directly.
						if (content != null)
						{
							NativeOnOrientationChanged(currentOrientation);
						}
						else
						{	
							setInterfaceOrientation(currentOrientation);
						}
					}
				}
			}
		}
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onStart()
	{
		super.onStart();
		// Extensions hear onStart2 before orientation sensing and the native side resume.
		for (ActivityLifecycleListener l : lifecycleListeners)
		{
			l.onStart2();
		}

		if (orientationListener != null)
		{
			orientationListener.enable();
		}
		started = true;
		downloadManager = (DownloadManager) sActivity.getSystemService(DOWNLOAD_SERVICE);
		// Native code hears about start and stop only once content exists; show reports the state
		// for new content.
		if (contentGroup != null)
		{
			NativeApplicationStateChanged(true);
		}
	}

	@Override
	public void onStop()
	{
		// Teardown runs in reverse of onStart: sensing stops first and super.onStop runs last.
		if (orientationListener != null)
		{
			orientationListener.disable();
		}
		for (ActivityLifecycleListener l : lifecycleListeners)
		{
			l.onStop2();
		}

		started = false;
		if (contentGroup != null)
		{
			NativeApplicationStateChanged(false);
		}
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		for (ActivityLifecycleListener l : lifecycleListeners)
		{
			l.onResume2();
		}
	}

	@Override
	public void onPause()
	{
		// Listeners are paused before super.onPause, mirroring onResume where they run after
		// super.
		for (ActivityLifecycleListener l : lifecycleListeners)
		{
			l.onPause2();
		}

		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Before content exists the splash is rebuilt so it matches the new screen size; once
		// content is shown the layout is left to native code.
		if (contentGroup == null)
		{
			// recreate the splash view while no content is shown yet
			splashView = createSplashView(this);
			setContentView(splashView);
		}

		if (orientation != newConfig.orientation)
		{
			for (ActivityLifecycleListener l : lifecycleListeners)
			{
				l.onConfigurationChanged2();
			}
			orientation = newConfig.orientation;
		}

		// Native code is notified only when the locale differs from the last one seen, which is
		// then remembered.
		if (locale != null)
		{
			if (!locale.equals(newConfig.locale))
			{
				locale = newConfig.locale;
				NativeOnLocaleChanged();
			}
		}
	}

	@Override
	public void onDetachedFromWindow()
	{
		// Closes any floating action mode so it does not outlive the window it is attached to.
		finishActionMode();
		super.onDetachedFromWindow();
	}

	@Override
	public void onLowMemory()
	{
		NativeOnLowMemory();
		super.onLowMemory();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		try
		{
			// Probes the native side; if the call throws, the intent is re-launched as a new task
			// and nothing below runs.
			PushNotificationService.NativeFake();
		}
		catch (Throwable u)
		{
			setIntent(intent);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return;
		}
		super.onNewIntent(intent);

		if (intent != null)
		{
			Bundle data = intent.getExtras();

			if (data != null)
			{
				// incoming notification content
				String text  = data.getString("text");

				// Only extras with non-empty text count as a notification, and only those carrying
				// a local key are forwarded; a missing title, base or data becomes an empty
				// string.
				if (text != null && !text.isEmpty())
				{
					String title = data.getString("title", "");
					String base  = data.getString("base", "");
					String info  = data.getString("data", "");

					//check if we have 'local' bundle
					Object local = data.get("local");
					if (local != null)
					{
						PushNotificationService.NativeProcessNotification(
								base, text, title, info, data.getBoolean("local"), true);
					}
				}
			}
		}

		// check if opened with deepLink
		Uri deepLinkUri = intent.getData();
		// With content already shown the deep link starts at once; otherwise it stays in Starter
		// until initialization picks it up.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && deepLinkUri != null)
		{
			Starter.deepLink = deepLinkUri.toString();
			Starter.deepLinkExtras = intent.getExtras();
			if (contentGroup != null)
			{
				Starter.startWithDeepLink(Starter.deepLink, false, Starter.deepLinkExtras);
				Starter.deepLink = null;
				Starter.deepLinkExtras = null;
			}
		}
	}
	
	//
	// C++ INTERFACE
	//
	
	// C++ framework entry point
	@Override
	public void run()
	{
		// Short delay before loading libraries; an interruption just ends it early.
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
		}
		
		try
		{
			// Initializing 1C:Enterprise framework libraries
			System.loadLibrary("c++_shared");
			System.loadLibrary("starter");

			// NativeLoadLibs decides whether the core libraries load; on false an error message is
			// shown and nothing else starts.
			if (NativeLoadLibs())
			{
				System.loadLibrary("1cem");
				// These three libraries are optional, since loadNativeLibrary ignores a missing
				// one.
				loadNativeLibrary("stts");
				loadNativeLibrary("ads");
				loadNativeLibrary("inappbilling");
				// monitor and initDone let this background thread wait until the UI-thread part of
				// initialization has finished.
				final Object monitor = new Object();
				final boolean[] initDone = {false};

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// The executor is created once and kept across instances; exit shuts it
						// down and clears it.
						if (UIThread.executor == null)
						{
							UIThread.executor = new ScheduledThreadPoolExecutor(15);
						}

						App.NativeAppInit(Starter.command);
						// command is cleared after use so a later start does not pass it in
						// again.
						Starter.command = null;

						// lets flush notification
						PushNotificationService.storeNotification(getIntent());

						// lets start app with deepLink
						String link = Starter.deepLink;
						if (link != null)
						{
							Starter.startWithDeepLink(link, true, Starter.deepLinkExtras);
							Starter.deepLink = null;
							Starter.deepLinkExtras = null;
						}

						try
						{
							String APPLICATION_ID_KEY = "com.e1c.mobile.admob.appid";
							ApplicationInfo ai = App.this
								.getPackageManager()
								.getApplicationInfo(App.this.getPackageName(), PackageManager.GET_META_DATA);
							// metaData is null when the manifest declares none, which throws here
							// and is swallowed like any other failure, so the ads initializer then
							// does not run.
							String adMobAppId = ai.metaData.getString(APPLICATION_ID_KEY);
							if (adMobAppId != null && adMobAppId.length() > 0)
							{
								AdsInitializer.initialize(sActivity, adMobAppId);
							}
						}
						catch (Exception ignored)
						{
						}

						// go ahead
						synchronized (monitor)
						{
							initDone[0] = true;
							monitor.notify();
						}
					}
				});

				// initDone tells whether the runnable already notified before this wait began.
				synchronized (monitor)
				{
					try
					{
						while (!initDone[0])
						{
							monitor.wait();
						}
					}
					catch (InterruptedException ignored)
					{
					}
				}

			}
			else
			{
				runOnUiThread(new ErrorMessageRunnable(this));
			}
		}
		catch (Throwable t)
		{
			// Any failure while loading libraries, including a missing required one, is reported
			// on the UI thread.
			runOnUiThread(new ErrorMessageRunnable(this, t));
		}
	}

	public static native void NativeAppInit(String params);

	//
	// INTERNAL METHODS
	//

	@SuppressLint("SetTextI18n")
	public static View createSplashView(Activity context)
	{
		// Builds the splash for the current work area: Utils.chooseSplash picks an asset by width
		// and height, and the view is laid out to that size because show later reads its width and
		// height to size the first content.
		Rect workArea = Utils.getWorkArea();
		int width = workArea.width();
		int height = workArea.height();
		View view = null;
		String splashFile = Utils.chooseSplash(width, height);
		if (splashFile != null)
		{
			UIView splashImage = (UIView) UIView.create(0);

			Bitmap bitmap = null;

			try
			{
				InputStream stream = context.getAssets().open(splashFile);
				// A failed open or decode leaves bitmap null, which is still passed to the image
				// view.
				bitmap = BitmapFactory.decodeStream(stream);
				stream.close();
			}
			catch (Exception e)
			{
			}

			splashImage.setContentImage(bitmap);
			splashImage.flags = 13;
			view = splashImage;
		}
		else
		{
			// Without a matching asset a black text view is shown instead.
			TextView errorMessage = new TextView(context);
			errorMessage.setText("There is no logo image.");
			errorMessage.setBackgroundColor(Color.BLACK);
			errorMessage.setTextColor(Color.WHITE);
			view = errorMessage;
		}

		view.layout(0, 0, width, height);
		return view;
	}

	/**
	 * Renders the current content into a new ARGB_8888 bitmap at its on-screen size; returns null
	 * when there is no activity, no content, or content with zero width or height.
	 */
	@Keep
	public static Bitmap createSnapshot()
	{
		App activity = sActivity;
		if (activity != null)
		{
			ViewGroup content = activity.contentGroup;
			if (content != null)
			{
				if (content.getWidth() > 0 && content.getHeight() > 0)
				{
					Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
					content.draw(new Canvas(bitmap));
					return bitmap;
				}
			}
		}
		return null;
	}

	//Helper method to load string by Id , returns default value if string was not found
	public static String getStringOrDefault(String resId, String strId)
	{
		// An app string resource named resId takes precedence; the native string table is the
		// fallback.
		String messageText = getStringResource(resId);
		return messageText != null ? messageText : Utils.NativeLoadString(strId);
	}

	/**
	 * Returns the absolute path of the most recently modified entry in the directory, or an empty
	 * string when it is missing, unreadable or empty. Ties keep the earlier entry in listing
	 * order, and subdirectories count as entries too.
	 */
	public static String getLatestFile(File file)
	{
		if (!file.exists())
		{
			return "";
		}
		File[] files = file.listFiles();
		if (files == null || files.length == 0)
		{
			return "";
		}

		File lastModifiedFile = files[0];
		for (int i = 1; i < files.length; i++)
		{
			if (lastModifiedFile.lastModified() < files[i].lastModified())
			{
				lastModifiedFile = files[i];
			}
		}
		return lastModifiedFile.getAbsolutePath();
	}

	//
	// C++ CALLS
	//
	public static String getStringResource(String resourceName)
	{
		// getIdentifier returns 0 when no string resource has that name, which becomes null here.
		// Requires sActivity to be set.
		Resources resources = sActivity.getResources();
		int resourceId = resources.getIdentifier(resourceName, "string", sActivity.getPackageName());
		String result = null;
		if (resourceId > 0)
		{
			result = resources.getString(resourceId);
		}
		return result;
	}

	/**
	 * Tears down on the UI thread in a fixed order: native termination first, then the executor
	 * gets up to 10 seconds to drain, then the native libraries are unloaded, so queued tasks get
	 * a chance to finish before the libraries go.
	 */
	@Keep
	public static void exit()
	{
		final App appRef = sActivity;
		if (appRef != null)
		{
			appRef.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					NativeAppTerm();
					if (UIThread.executor != null)
					{
						try
						{
							UIThread.executor.shutdown();
							UIThread.executor.awaitTermination(10000, TimeUnit.MILLISECONDS);
						}
						catch (InterruptedException e)
						{
						}
						UIThread.executor = null;
					}
					App.NativeUnLoadLibs();
			
					synchronized (GraphicsImpl.pool)
					{
						GraphicsImpl.pool.clear();
					}

					// sActivity is read inside the runnable, so this finishes the instance current
					// when it runs, not necessarily appRef.
					sActivity.finish();

					UIEdit.inflater = null;																

				}
			});
			
		}
	}

	/**
	 * Closes the floating action mode, if one is open.
	 */
	@Keep
	public static void hideContextMenu()
	{
		App appRef = sActivity;
		if (appRef != null)
		{
			appRef.finishActionMode();
		}
	}

	/**
	 * Installs a native-built view as the app content; the view must be a ViewGroup and sActivity
	 * must be set. The container is created on first use and afterwards holds exactly one child,
	 * the newest content.
	 */
	@Keep
	public static void show(IView view)
	{
		App appRef = sActivity;
		ViewGroup content = (ViewGroup) view;

		ViewGroup prevContent = appRef.contentGroup;

		// cancelling all animations related to previous content
		if (prevContent != null)
		{
			Animation animation = prevContent.getAnimation();
			if (animation != null)
			{
				animation.cancel();
			}
		}

		if (appRef.uiViewContainer == null)
		{
			appRef.uiViewContainer = (UIView) UIView.create(0);
			appRef.uiViewContainer.setScrollContainer(true);
			appRef.uiViewContainer.enabled = true;
			appRef.uiViewContainer.flags = 4096;
			appRef.uiViewContainer.setClipChildren(true);
		}

		appRef.uiViewContainer.removeAllViews();
		appRef.uiViewContainer.addView(content);
		// First content only: the window switches from splash to container, the content is sized
		// to the splash, and the splash is added as the content's last child so it is drawn over
		// it.
		if (appRef.contentGroup == null)
		{
			appRef.setContentView(appRef.uiViewContainer);
			content.layout(0, 0, appRef.splashView.getWidth(), appRef.splashView.getHeight());

			// move splash over content
			content.addView(appRef.splashView);

			appRef.splashView.layout(
				0, 0, appRef.splashView.getWidth(), appRef.splashView.getHeight());
			// Dropping the reference together with setting contentGroup below means configuration
			// changes no longer rebuild the splash.
			appRef.splashView = null;
		}

		appRef.contentGroup = content;

		if (content != null)
		{
			// Native code learns the current start state each time new content is shown.
			NativeApplicationStateChanged(appRef.started);
		}
	}

	/**
	 * Any orientation is accepted whenever an activity exists.
	 */
	@Keep
	public static boolean isInterfaceOrientationSupported(int orientation)
	{
		return sActivity != null;
	}

	@Keep
	public static void setInterfaceOrientation(int orientation)
	{
		if (isInterfaceOrientationSupported(orientation))
		{
			sActivity.setRequestedOrientation(orientation);
		}
	}

	/**
	 * Reads the orientation lazily when the listener has not set it yet.
	 */
	@Keep
	public static int getDeviceOrientation()
	{
		if (deviceOrientation == -1)
		{
			deviceOrientation = Utils.getCurrentOrientation();
		}

		return deviceOrientation;
	}

	/**
	 * Only code 0 is handled and opens the app's notification settings; other codes do nothing.
	 * The package is passed under both the plain extra names and the Settings constant.
	 */
	@Keep
	public static void openSystemSetting(int typeCode)
	{
		if (typeCode == 0)
		{
			Intent intent = new Intent();
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra("app_package", sActivity.getPackageName());
			intent.putExtra("app_uid", sActivity.getApplicationInfo().uid);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, sActivity.getPackageName());
			sActivity.startActivity(intent);
		}
	}

	@Keep
	public static void keepScreenOn(boolean state)
	{
		if (state)
		{
			sActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			sActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	public static native void NativeOnDesktopVisibleAreaChanged(
		int leftMargin, int topMargin, int rightMargin);

	/**
	 * Opens url with ACTION_DIAL for type tel and ACTION_VIEW otherwise, always through
	 * ExFileProvider for the URI. For type file the MIME type comes from the lowercased extension,
	 * so report.PDF gives pdf; a url whose only dot is its first character gets no type. Returns
	 * false when there is no activity or the start throws.
	 */
	@SuppressLint("DefaultLocale")
	@Keep
	public static boolean openURLWithType(String url, String type, long callbackId)
	{
		boolean success = false;
		String action = null;

		if (sActivity == null)
		{
			return false;
		}

		if (type.equalsIgnoreCase("tel"))
		{
			 action = Intent.ACTION_DIAL;
		}
		else
		{
			action = Intent.ACTION_VIEW;
		}
		
		Intent shareIntent = new Intent();
		shareIntent.setAction(action);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION
			| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		Uri uri = ExFileProvider.getUriForPath(sActivity, url);
		if (type.equalsIgnoreCase("file"))
		{
			int dotIndex = url.lastIndexOf('.');
			if (dotIndex > 0)
			{
				String ext = url.substring(dotIndex + 1).toLowerCase();
				String mediaType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				shareIntent.setDataAndType(uri, mediaType);
			}
			else
			{
				shareIntent.setData(uri);
			}
		}
		else
		{
			shareIntent.setData(uri);
		}

		try
		{
			App activity = sActivity;
			// The callback id is stored before starting so onActivityResult can map code 1000 plus
			// slot back to it. Example: with requestCounter 99 the code is 1099 and the counter
			// then wraps to 0.
			activity.activityResultCodes[activity.requestCounter] = callbackId;
	
			activity.startActivityForResult(shareIntent, 1000 + activity.requestCounter);

			activity = sActivity;
			activity.requestCounter = (activity.requestCounter + 1) % activity.activityResultCodes.length;

			success = true;
		}
		catch (Throwable e)
		{
			System.out.println("Activity not found: " + shareIntent);
			System.out.println("error: " + e.toString());
		}

		return success;			
	}

	/**
	 * Builds an intent from the given parts and starts it through startIntent with request code
	 * 2000. name, className and category must be non-null, with empty meaning unused, while URI
	 * and mediaType may be null. With wait the caller blocks and the started activity's result
	 * code is returned; without wait a successful start returns 1, and any failure returns 0.
	 */
	@Keep
	public static int startDeviceApplication(
		String action,
		String URI,
		String name, String className, String category,
		String mediaType, final Bundle data, boolean wait)
	{
		int startResult = 0;
		// Results of an earlier call are cleared so the getters never report stale data.
		startResultCode = 0;
		activityResultData = null;
		activityResultExtras = null;
		boolean succeeded = false;
		
		if (sActivity != null)
		{
			Intent intent = new Intent();
			intent.setAction(action);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			// A package alone restricts resolution to that package; a class name as well targets
			// one component.
			if (!name.isEmpty())
			{
				if (className.isEmpty())
				{
					intent.setPackage(name);
				}
				else
				{
					intent.setClassName(name, className);
				}
			}

			if (!category.isEmpty())
			{
				intent.addCategory(category);
			}
	
			boolean isUri = URI != null && !URI.isEmpty();
			boolean isMediaType = mediaType != null && !mediaType.isEmpty();
			// setData and setType each clear the other, so when both are given they must be set
			// together through setDataAndType.
			if (isMediaType && isUri)
			{
				intent.setDataAndType(ExFileProvider.getUriForPath(sActivity, URI), mediaType);
			}
			else
			{
				if (isMediaType)
				{
					intent.setType(mediaType);
				}
				else if (isUri)
				{
					intent.setData(ExFileProvider.getUriForPath(sActivity, URI));
				}
			}

			if (data != null && data.size() > 0)
			{
				intent.putExtras(data);
			}

			succeeded = startIntent(intent, wait, 2000);
			startResult = succeeded ? startResultCode : 0;

		}

		return startResult;
	}

	//
	// OPERATING SYSTEM EVENT HANDLERS
	//
	
	@Override
	public void onBackPressed()
	{
		// Back first closes an open action mode; only otherwise, and only once content exists, is
		// it passed to native code.
		if (!finishActionMode())
		{
			if (contentGroup != null)
			{
				NativeOnBack();
			}
		}
	}

	/**
	 * Lets the views handle the event first and forwards only what they left unhandled to native
	 * code, keeping down and up paired: an up whose down was handled is swallowed too. Actions
	 * other than down and up always count as handled.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		int action = event.getAction();
		boolean handled = super.dispatchKeyEvent(event);
		
		// Events with this flag bit set skip the down/up tracking and native forwarding.
		if ((event.getFlags() & 0x40000000) != 0)
		{
			return handled;
		}

		if (action == KeyEvent.ACTION_DOWN)
		{
			keyDownHandled = handled;
		}
		else if (action == KeyEvent.ACTION_UP)
		{
			if (keyDownHandled)
			{
				keyDownHandled = false;
				handled = true;
			}
		}
		else
		{
			handled = true;
		}

		if (!handled)
		{
			// first param is KeyEvent.ACTION_xx, second is the keycode for the current layout,
			// third and fourth are meta state and unicode symbol
			NativeOnKeyEvent(event.getAction(), event.getKeyCode(), event.getMetaState(), event.getUnicodeChar());
		}

		return handled;
	}

	/**
	 * Instance cleanup runs every time; global cleanup runs only while this is still the current
	 * instance, since a replacing instance has already taken over sActivity in its onCreate.
	 */
	@Override
	public void onDestroy()
	{
		if (orientationListener != null)
		{
			orientationListener.disable();
		}
		orientationListener = null;
		getContentResolver().unregisterContentObserver(rotationObserver);

		for (ActivityLifecycleListener l : lifecycleListeners)
		{
			l.onDestroy2();
		}
		if (sActivity == this)
		{		
			int i = TelephonyToolsImpl.instances.size() - 1;
			for ( ; i >= 0; --i)
			{
				TelephonyToolsImpl.instances.get(i).unregisterReceivers();
			}	

			CryptoStore.keyStore = null;
			
			HTTPConnectionImpl.sslConfigs.clear();

			// Unregisters the download receiver, which is registered exactly while downloads are
			// pending, and forgets those downloads, so that the next one registers it again.
			if (!downloadIds.isEmpty())
			{
				sActivity.unregisterReceiver(downloadReceiver);
				downloadIds.clear();
			}

			sActivity = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Focus changes go to the visibility helper, which then updates the floating toolbar.
		if (actionMode != null)
		{
			actionMode.visibilityHelper.windowFocused = hasFocus;
			actionMode.visibilityHelper.update();
		}
	}


	//
	// INTERFACE FOR EXTENSIONS
	//

	public interface ActivityLifecycleListener
	{
		void onPause2();

		void onResume2();

		void onStart2();

		void onStop2();

		void onConfigurationChanged2();

		void onDestroy2();
	}

	/**
	 * Called in list order from the matching lifecycle methods; onConfigurationChanged2 fires only
	 * when the orientation changed.
	 */
	public ArrayList<ActivityLifecycleListener> lifecycleListeners = new ArrayList<App.ActivityLifecycleListener>();

	/**
	 * Data URI string of the last result for request code 2000, or null.
	 */
	@Keep
	public static String getActivityResultData()
	{
		return activityResultData;
	}

	@Keep
	public static Bundle getActivityResultExtrasData()
	{
		return activityResultExtras;
	}

	/**
	 * Maps a value's class to a numeric code for native code: 0-8 for boxed primitives and String,
	 * 9-14 for the platform types, 20-28 for arrays, -1 for anything else. Classes are compared
	 * exactly, so subclasses get -1; Uri uses instanceof because Uri is abstract and its values
	 * are of concrete subclasses. object must be non-null.
	 */
	@Keep
	public static int getElementTypeCode(Object object)
	{
		int type = -1;
		Class<?> elementClass = object.getClass();

		// Basic types
		if (elementClass.equals(Byte.class))
		{
			type = 0;
		}
		else if (elementClass.equals(Character.class))
		{
			type = 1;
		}
		else if (elementClass.equals(Double.class))
		{
			type = 2;
		}
		else if (elementClass.equals(Float.class))
		{
			type = 3;
		}
		else if (elementClass.equals(Integer.class))
		{
			type = 4;
		}
		else if (elementClass.equals(Long.class))
		{
			type = 5;
		}
		else if (elementClass.equals(Short.class))
		{
			type = 6;
		}
		else if (elementClass.equals(Boolean.class))
		{
			type = 7;
		}
		else if (elementClass.equals(String.class))
		{
			type = 8;
		}
		//Extra types
		else if (elementClass.equals(Bundle.class))
		{
			type = 9;
		}
		else if (object instanceof Uri)
		{
			type = 10;
		}
		else if (elementClass.equals(Bitmap.class))
		{
			type = 11;
		}
		else if (elementClass.equals(Account.class))
		{
			type = 12;
		}
		else if (elementClass.equals(Address.class))
		{
			type = 13;
		}
		else if (elementClass.equals(Location.class))
		{
			type = 14;
		}
		//Array types
		else if (elementClass.equals(byte[].class))
		{
			type = 20;
		}
		else if (elementClass.equals(char[].class))
		{
			type = 21;
		}
		else if (elementClass.equals(double[].class))
		{
			type = 22;
		}
		else if (elementClass.equals(float[].class))
		{
			type = 23;
		}
		else if (elementClass.equals(int[].class))
		{
			type = 24;
		}
		else if (elementClass.equals(long[].class))
		{
			type = 25;
		}
		else if (elementClass.equals(short[].class))
		{
			type = 26;
		}
		else if (elementClass.equals(boolean[].class))
		{
			type = 27;
		}
		else if (elementClass.equals(String[].class))
		{
			type = 28;
		}
		return type;
	}

	/**
	 * Returns null when the key is absent or mapped to null.
	 */
	@Keep
	public static Object getElementValue(Bundle data, String key)
	{
		return data.get(key);
	}

	/**
	 * The array is sized to the key set so toArray fills it in place.
	 */
	@Keep
	public static String[] getElementsKeys(Bundle data)
	{
		Set<String> setKeys = data.keySet();
		String [] keys = new String[setKeys.size()];
		setKeys.toArray(keys);
		return keys;
	}
	
	/**
	 * Looks in DCIM/Screenshots first and falls back to Pictures/Screenshots; returns an empty
	 * string when neither has entries.
	 */
	@Keep
	public static String getLastScreenshotLocation()
	{
		String defaultDCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() +
			File.separator + "Screenshots";
		String lastModified = getLatestFile(new File(defaultDCIM));
		if (!lastModified.isEmpty())
		{
			return lastModified;
		}
		String defaultPictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() +
			File.separator + "Screenshots";
		
		return getLatestFile(new File(defaultPictures));
	}

	/**
	 * Removes focus from view without letting it move to another child: while descendants are
	 * blocked, the focusable container is the only place focus can go, and the previous descendant
	 * focusability is restored afterwards. Returns false when there is no activity or container.
	 */
	public static boolean clearViewFocus(View view)
	{
		App activity = sActivity;
		if (activity == null)
		{
			return false;
		}
		ViewGroup contentGroup = activity.uiViewContainer;

		if (contentGroup != null)
		{
			contentGroup.setFocusableInTouchMode(true);
			contentGroup.setFocusable(true);
			int descendantFocus = contentGroup.getDescendantFocusability();
			contentGroup.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);


			view.clearFocus();
			contentGroup.setDescendantFocusability(descendantFocus);
			return true;

		}

		return false;			
	}
	
	/**
	 * Adds the content-rectangle query of floating action modes to a plain callback.
	 */
	public interface ContentRectCallback extends ActionMode.Callback
	{
		void getContentRect(ActionMode mode, View view, Rect rect);
	}

	/**
	 * Wraps a callback for ActionModeImpl: forwards create and click, asks the decor view to refit
	 * system windows around prepare and destroy, and tears down the activity's action-mode state
	 * on destroy.
	 */
	public class ActionModeCallback implements ContentRectCallback
	{
		public final ActionMode.Callback callback;

		public ActionModeCallback(ActionMode.Callback callback)
		{
			this.callback = callback;

			try
			{
				// Both methods are looked up by reflection; a failed lookup leaves the field null
				// and that step is skipped.
				fitSystemWindowsMethod = View.class.getMethod("requestFitSystemWindows");
			}
			catch (Throwable t)
			{
			}

			try
			{
				getContentRectMethod = this.callback.getClass().getMethod("onGetContentRect", ActionMode.class, View.class, Rect.class);
			}
			catch (Throwable t)
			{
			}
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			return callback.onActionItemClicked(mode, item);
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			return callback.onCreateActionMode(mode, menu);
		}

		public Method fitSystemWindowsMethod;
		public Method getContentRectMethod;

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			if (fitSystemWindowsMethod != null)
			{
				try
				{
					fitSystemWindowsMethod.invoke(getWindow().getDecorView());
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}

			return callback.onPrepareActionMode(mode, menu);
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			callback.onDestroyActionMode(mode);

			// The activity's helper and anchor listener are released and actionMode cleared before
			// the window callback hears that the mode finished.
			detachActionModeHelper();
			actionMode = null;

			Window window = getWindow();

			boolean windowIsDestroyed = false;
			try
			{
				// isDestroyed is read by reflection; if it cannot be read the window is treated as
				// alive.
				windowIsDestroyed = (Boolean) Window.class
					.getMethod("isDestroyed").invoke(window);
			}
			catch (Throwable t)
			{
			}

			if (window.getCallback() != null && !windowIsDestroyed)
			{
				// AbstractMethodError is caught for window callbacks that do not implement the
				// method.
				try
				{
					window.getCallback().onActionModeFinished(mode);
				}
				catch (AbstractMethodError ame)
				{
				}
			}

			if (fitSystemWindowsMethod != null)
			{
				try
				{
					fitSystemWindowsMethod.invoke(window.getDecorView());
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
		}

		/**
		 * Delegates to the wrapped callback's getContentRect, or else to onGetContentRect when it
		 * declares one. Otherwise the whole view is used, or an empty rect when there is no view.
		 */
		@Override
		public void getContentRect(ActionMode mode, View view, Rect rect)
		{
			if (callback instanceof ContentRectCallback)
			{
				((ContentRectCallback) callback).getContentRect(mode, view, rect);
			}
			else if (getContentRectMethod != null)
			{
				try
				{
					getContentRectMethod.invoke(callback, mode, view, rect);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
			}
			else if (view != null)
			{
				rect.set(0, 0, view.getWidth(), view.getHeight());
			}
			else
			{
				rect.set(0, 0, 0, 0);
			}
		}
	}	//end of ActionModeCallback

	/**
	 * One-shot gate: the waiter sets signaled first, and await blocks only while it is still set;
	 * signal clears it and wakes the waiter. A signal arriving before await leaves nothing to wait
	 * for, so await returns at once.
	 */
	public static class WaitSignal
	{
		public boolean signaled;

		synchronized public void await()
		{
			if (signaled)
			{
				try
				{
					wait();
				}
				catch (InterruptedException ex)
				{
				}
				signaled = false;
			}
		}

		synchronized public void signal()
		{
			if (signaled)
			{
				signaled = false;
				notify();
			}
		}
	}

	/**
	 * With wait, arms resultSignal, starts the activity for result on the UI thread and blocks the
	 * calling thread until onActivityResult or a start failure signals. Called on the UI thread,
	 * runOnUiThread would run inline and await would then block the thread that must deliver the
	 * result.
	 */
	public static boolean startIntent(final Intent intent, boolean wait, final int requestCode)
	{
		startFailed = false;
		if (wait)
		{
			pendingIntent = intent;
			activityRequestCode = requestCode;

			synchronized (resultSignal)
			{
				// Armed before posting so a quick failure or result cannot be missed.
				resultSignal.signaled = true;
			}

			sActivity.runOnUiThread(new Runnable()
			{
					public void run()
					{
						try
						{
							sActivity.startActivityForResult(pendingIntent, activityRequestCode);
						}
						catch (Throwable t)
						{
							System.out.println("Activity not found: " + pendingIntent);
							System.out.println("error: " + t.toString());
							// A failed start records the failure and releases the waiter at once.
							startFailed = true;
							resultSignal.signal();
						}
						pendingIntent = null;
					}
			});
			resultSignal.await();
		}
		else
		{
			try
			{
				sActivity.startActivity(intent);
				// Without wait there is no result, so a successful start reports 1.
				startResultCode = 1;
			}
			catch (ActivityNotFoundException e)
			{
				System.out.println("Activity not found: " + intent);
				startFailed = true;
			}
		}
		return !startFailed;
	}

	/**
	 * When an app resource with a combined SMS rationale exists, all three SMS permissions are
	 * requested together under one code; otherwise only READ_SMS with the native rationale.
	 */
	@Keep
	public static boolean requestReadSMSLogPermission(long callbackPtr)
	{
		String messageText = getStringResource(permission_request_sms_string);

		if (messageText != null)
		{
			return requestSmsPermissions(callbackPtr, messageText);
		}
		else
		{
			return requestPermissions(callbackPtr, new String[]
					{
						android.Manifest.permission.READ_SMS
					}, Utils.NativeLoadString(permission_request_read_sms_log_string), PERMISSION_REQUEST_READ_SMS_LOG, true);
		}
	}

	/**
	 * Same pattern as the read request, falling back to SEND_SMS alone.
	 */
	@Keep
	public static boolean requestSendSMSPermission(long callbackPtr)
	{
		String messageText = getStringResource(permission_request_sms_string);
		if (messageText != null)
		{
			return requestSmsPermissions(callbackPtr, messageText);
		}
		else
		{
			return requestPermissions(callbackPtr, new String[]
					{
						 android.Manifest.permission.SEND_SMS
					}, Utils.NativeLoadString(permission_request_send_sms_string), PERMISSION_REQUEST_SEND_SMS, true);
		}
	}

	/**
	 * Same pattern, falling back to RECEIVE_SMS alone.
	 */
	@Keep
	public static boolean requestReceiveSMSPermission(long callbackPtr)
	{
		String messageText = getStringResource(permission_request_sms_string);
		if (messageText != null)
		{
			return requestSmsPermissions(callbackPtr, messageText);
		}
		else
		{
			return requestPermissions(callbackPtr, new String[]
					{
						android.Manifest.permission.RECEIVE_SMS
					}, Utils.NativeLoadString(permission_request_receive_sms_string), PERMISSION_REQUEST_RECEIVE_SMS, true);
		}
	}

	/**
	 * A combined call rationale requests the three call-related permissions together; otherwise
	 * only READ_CALL_LOG is asked.
	 */
	@Keep
	public static boolean requestReadCallLogPermission(long callbackPtr)
	{
		String messageText = getStringResource(permission_request_call_log_string);
		if (messageText != null)
		{
			return requestPhoneCallPermissions(callbackPtr, messageText);
		}
		else
		{
			return requestPermissions(callbackPtr, new String[]
					{
						android.Manifest.permission.READ_CALL_LOG
					}, Utils.NativeLoadString("IDS_PERMISSION_REQUEST_READ_CALL_LOG"), PERMISSION_REQUEST_READ_CALL_LOG, true);
		}
	}

	/**
	 * Always requests CALL_PHONE alone; the app resource text is used when present, the native
	 * string otherwise.
	 */
	@Keep
	public static boolean requestDialNumberPermission(long callbackPtr)
	{
		String messageText = getStringResource(permission_request_phone_string);
		return requestPermissions(callbackPtr,
			new String[]
			{
				android.Manifest.permission.CALL_PHONE
			},
			(messageText == null) ? Utils.NativeLoadString("IDS_PERMISSION_REQUEST_CALL_PHONE") : messageText,
			PERMISSION_REQUEST_DIAL_NUMBER, true);
	}

	@Keep
	public static boolean requestHandlePhoneCallsPermission(long callbackPtr)
	{
		String messageText = getStringResource(permission_request_call_log_string);
		if (messageText != null)
		{
			return requestPhoneCallPermissions(callbackPtr, messageText);
		}
		else
		{
			return requestPermissions(callbackPtr, new String[]
					{
						android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.PROCESS_OUTGOING_CALLS, android.Manifest.permission.READ_PHONE_STATE
					}, Utils.NativeLoadString("IDS_PERMISSION_REQUEST_HANDLE_PHONE_CALLS"), PERMISSION_REQUEST_HANDLE_PHONE_CALLS, true);
		}
	}

	/**
	 * force is false here and in the requests below, so permissions that are already granted
	 * return true at once.
	 */
	@Keep
	public static boolean requestGeolocationPermission(long callbackPtr)
	{
		return requestPermissions(callbackPtr, new String[]
		{
			"com.google.android.providers.gsf.permission.READ_GSERVICES",
			android.Manifest.permission.ACCESS_COARSE_LOCATION,
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
			android.Manifest.permission.INTERNET,
			android.Manifest.permission.ACCESS_NETWORK_STATE,
			android.Manifest.permission.ACCESS_WIFI_STATE
		},
		getStringOrDefault("permission_request_geolocation", "IDS_PERMISSION_REQUEST_GEOLOCATION"),
		PERMISSION_REQUEST_GEOLOCATION, false);
	}

	@Keep
	public static boolean requestStoragePermission(long callbackPtr)
	{
		return requestPermissions(callbackPtr,
			new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
															android.Manifest.permission.READ_EXTERNAL_STORAGE },
			Utils.NativeLoadString("IDS_PERMISSION_REQUEST_STORAGE"),
			PERMISSION_REQUEST_STORAGE, false);
	}

	@Keep
	public static boolean requestMicrophonePermission(long callbackPtr)
	{
		return requestPermissions(callbackPtr, new String[] {
			android.Manifest.permission.RECORD_AUDIO },
			getStringOrDefault("permission_request_microphone", "IDS_PERMISSION_REQUEST_MICROPHONE"),
			PERMISSION_REQUEST_MICROPHONE, false);
	}

	@Keep
	public static boolean requestCameraPermission(long callbackPtr)
	{
		return requestPermissions(callbackPtr, new String[] {
			android.Manifest.permission.CAMERA },
			getStringOrDefault("permission_request_camera", "IDS_PERMISSION_REQUEST_CAMERA"),
			PERMISSION_REQUEST_CAMERA, false);
	}

	@Keep
	public static boolean requestCalendarPermission(long callbackPtr)
	{
		return requestPermissions(callbackPtr,
		new String[] {
			android.Manifest.permission.READ_CALENDAR,
			android.Manifest.permission.WRITE_CALENDAR,
			android.Manifest.permission.GET_ACCOUNTS },
			getStringOrDefault("permission_request_calendar", "IDS_PERMISSION_REQUEST_CALENDAR"),
		    PERMISSION_REQUEST_CALENDAR,
			false);
	}

	@Keep
	public static boolean requestContactsPermission(long callbackPtr)
	{
		return requestPermissions(callbackPtr,
		new String[] {
			android.Manifest.permission.READ_CONTACTS,
			android.Manifest.permission.WRITE_CONTACTS,
			android.Manifest.permission.GET_ACCOUNTS },
		getStringOrDefault("permission_request_contacts", "IDS_PERMISSION_REQUEST_CONTACTS"),
		PERMISSION_REQUEST_CONTACTS, false);
	}

	/**
	 * Combined request used when the app supplies its own rationale; force sends it through the
	 * explaining dialog the first time.
	 */
	public static boolean requestSmsPermissions(long callbackPtr, String rationale)
	{
		return requestPermissions(callbackPtr, new String[]
				{
					android.Manifest.permission.SEND_SMS, android.Manifest.permission.RECEIVE_SMS, android.Manifest.permission.READ_SMS
				}, rationale, PERMISSION_REQUEST_SMS, true);
	}

	public static boolean requestPhoneCallPermissions(long callbackPtr, String rationale)
	{
		return requestPermissions(callbackPtr, new String[]
				{
					android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.PROCESS_OUTGOING_CALLS, android.Manifest.permission.READ_PHONE_STATE
				}, rationale, PERMISSION_REQUEST_PHONE_CALLS, true);
	}

	/**
	 * Each request kind has its own code so onRequestPermissionsResult can route the answer to the
	 * matching pending request.
	 */
	private static final int PERMISSION_REQUEST_CAMERA = 12345;
	private static final int PERMISSION_REQUEST_MICROPHONE = 12346;
	private static final int PERMISSION_REQUEST_CALENDAR = 12347;
	private static final int PERMISSION_REQUEST_CONTACTS = 12348;
	private static final int PERMISSION_REQUEST_GEOLOCATION = 12349;
	private static final int PERMISSION_REQUEST_STORAGE = 12350;
	private static final int PERMISSION_REQUEST_DIAL_NUMBER = 12351;
	private static final int PERMISSION_REQUEST_HANDLE_PHONE_CALLS = 12352;
	private static final int PERMISSION_REQUEST_READ_CALL_LOG = 12353;
	private static final int PERMISSION_REQUEST_SEND_SMS = 12354;
	private static final int PERMISSION_REQUEST_RECEIVE_SMS = 12355;
	private static final int PERMISSION_REQUEST_READ_SMS_LOG = 12356;
	private static final int PERMISSION_REQUEST_SMS = 12357;
	private static final int PERMISSION_REQUEST_PHONE_CALLS = 12358;

	/**
	 * The first three name app string resources looked up first; the IDS_ values are keys into the
	 * native string table.
	 */
	private static final String permission_request_call_log_string = "permission_request_call_log";
	private static final String permission_request_phone_string = "permission_request_phone";
	private static final String permission_request_sms_string = "permission_request_sms";
	private static final String permission_request_send_sms_string = "IDS_PERMISSION_REQUEST_SEND_SMS";
	private static final String permission_request_receive_sms_string = "IDS_PERMISSION_REQUEST_RECEIVE_SMS";
	private static final String permission_request_read_sms_log_string = "IDS_PERMISSION_REQUEST_READ_SMS_LOG";

	/**
	 * Returns whether an action mode was open, letting onBackPressed consume back when it was.
	 */
	public boolean finishActionMode()
	{
		ActionModeImpl action = actionMode;
		if (action != null)
		{
			action.finish();
			actionMode = null;
			return true;
		}
		return false;
	}

	/**
	 * Starts a floating action mode anchored to originalView, replacing any current one. The
	 * wrapped callback's onCreateActionMode decides: on false null is returned and no helper is
	 * attached; on true the decor helper, click adapter and visibility helper are wired up, the
	 * mode is drawn, and a pre-draw listener follows the anchor.
	 */
	public ActionMode startActionModeForView(View originalView, final ActionMode.Callback callback)
	{
		final ActionModeCallback appCallback = new ActionModeCallback(callback);

		Window window = getWindow();
		ActionModeImpl mode = null;

		boolean windowIsDestroyed = false;
		try
		{
			windowIsDestroyed = (Boolean) Window.class
				.getMethod("isDestroyed").invoke(window);
		}
		catch (Throwable t)
		{
		}
		if (actionMode != null)
		{
			// The old mode is finished and its helper detached before the new one is built, so
			// only one toolbar exists at a time.
			actionMode.finish();
		}
		detachActionModeHelper();

		mode = new ActionModeImpl(this, appCallback, originalView);
		actionModeAnchor = originalView;
		preDrawListener = new ViewPositionListener(mode);

		if (appCallback.callback.onCreateActionMode(mode, mode.menu))
		{
			actionMode = mode;

			ActionModeDecorHelper helper = new ActionModeDecorHelper(this, window, uiViewContainer);
			actionModeHelper = helper;
			helper.menu = actionMode.menu;
			helper.itemClickListener = new ActionModeCallbackAdapter(actionMode);
			actionMode.decorHelper = helper;

			ActionModeImpl.VisibilityHelper visibilityHelper = new ActionModeImpl.VisibilityHelper(helper);
			actionMode.visibilityHelper = visibilityHelper;
			visibilityHelper.hideRequested = false;
			visibilityHelper.moving = false;
			visibilityHelper.outOfBounds = false;
			visibilityHelper.windowFocused = true;
			visibilityHelper.active = true;

			actionMode.invalidate();

			ViewTreeObserver observer = actionModeAnchor.getViewTreeObserver();
			observer.addOnPreDrawListener(preDrawListener);
		}
		else
		{
			mode = null;
		}
		// The window callback hears only about a mode that was created, and only while the window
		// is alive.
		if (mode != null && window.getCallback() != null && !windowIsDestroyed)
		{
			try
			{
				window.getCallback().onActionModeStarted(mode);
			}
			catch (AbstractMethodError ame)
			{
			}
		}
		return mode;
	}

	/**
	 * Undoes what startActionModeForView attached; does nothing when nothing is attached.
	 */
	public final void detachActionModeHelper()
	{
		ActionModeDecorHelper helper = actionModeHelper;
		if (helper != null)
		{
			helper.window.getDecorView().removeOnLayoutChangeListener(helper.layoutChangeListener);

			helper.toolbar.dismiss();
			actionModeHelper = null;
		}

		if (actionModeAnchor != null)
		{
			if (preDrawListener != null)
			{
				ViewTreeObserver observer = actionModeAnchor.getViewTreeObserver();
				observer.removeOnPreDrawListener(preDrawListener);
				preDrawListener = null;
			}

			actionModeAnchor = null;
		}
	}

	/**
	 * Codes 1000..1099 belong to openURLWithType and return early without touching resultSignal;
	 * every other code, known or not, ends by signaling resultSignal, which releases a thread
	 * waiting in startIntent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Example: request code 1042 reads slot 42.
		if (requestCode >= 1000 && requestCode < activityResultCodes.length + 1000)
		{
			NativeSetProcessResult(activityResultCodes[requestCode - 1000], resultCode);
			return;
		}

		if (requestCode == 3000)
		{
			BluetoothAdapter adapter = BluetoothConnection.adapter;
		}
		else if (requestCode == 5000 && data != null)
		{
			try
			{
				// The login class is resolved by name and its static handler invoked; if it is
				// absent the result is dropped. Only results carrying data get here.
				Class<?> clazz = Class.forName("com.e1c.mobile.OAuth2LoginImpl");
				Method onLoginResult = clazz.getMethod("onLoginResult", int.class, Intent.class);
				onLoginResult.invoke(null, resultCode, data);
			}
			catch (Throwable t)
			{
			}
		}
		else if (requestCode == 6000)
		{
			if (Biometrics.verifyCallback != null)
			{
				// The callback is cleared before it runs, so it fires at most once; it receives 0
				// for RESULT_OK and 1 for anything else.
				Biometrics.VerifyCallback onVerify = Biometrics.verifyCallback;
				Biometrics.verifyCallback = null;
				onVerify.onResult((resultCode != RESULT_OK) ? 1 : 0, null);
			}
		}	
		else if (requestCode == 2000)
		{
			// Data and extras are kept only when the result carries an intent;
			// startDeviceApplication cleared them beforehand.
			startResultCode = resultCode;
			if (data != null)
			{
				activityResultData = data.getDataString();
				activityResultExtras = data.getExtras();
			}
		}
		resultSignal.signal();
	}
}
