/*
 * Static helpers built around the current activity held in App.sActivity, covering device
 * identity, storage and asset access, screen and system-bar metrics, orientation, time zone
 * queries, bitmaps and media-store lookups. Many results are computed once and cached in public
 * static fields. The navigation and status bar sizes start at -1 and are filled by
 * updateNavigationBarSize the first time a getter needs them, and the device's natural orientation
 * is fixed on the first rotationToOrientation call. Several helpers return one shared mutable
 * object (guidBytes, roundRectPath, workAreaRect), so each call overwrites what the previous
 * caller received. Most methods dereference App.sActivity and need it set before they run; only
 * some check it for null.
 */
package com.e1c.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class Utils
{
	/**
	 * Single-slot array reused by getUsedMemory to pass this process id to ActivityManager.
	 */
	static public int pids[] = new int[1];
	/**
	 * Set by updateNavigationBarSize; while false, the bar getters report 0 whatever size was
	 * measured.
	 */
	static public boolean hasNavigationBar = false;
	/**
	 * -1 means not measured yet, and getNavigationBarHeight then calls updateNavigationBarSize; it
	 * stays -1 if the platform dimension can't be read.
	 */
	static public int navigationBarHeight = -1;
	/**
	 * Reset to 0 on every measurement and filled only on larger screens, where the bar stays at
	 * the bottom in landscape.
	 */
	static public int navigationBarHeightLandscape = -1;
	/**
	 * Reset to 0 on every measurement and filled only on smaller screens, where the bar moves to
	 * the side in landscape.
	 */
	static public int navigationBarWidth = -1;
	static public int statusBarHeight = -1;
	/**
	 * Guards the one-time detection of the natural orientation in rotationToOrientation; it is
	 * never reset.
	 */
	static public boolean orientationResolved = false;
	static public boolean portrait = true;
	static public String cachePath = null;
	/**
	 * Shared output buffer of generateGUID, overwritten by every call.
	 */
	static public byte[] guidBytes = new byte[16];
	/**
	 * Reused by createRoundRectPath, which resets it on each call, so a returned path is only
	 * valid until the next call.
	 */
	static public Path roundRectPath = new Path();
	static public RectF tempRectF = new RectF();
	/**
	 * Shared result of getWorkArea, overwritten by every call.
	 */
	static public Rect workAreaRect = new Rect();
	static public String deviceId = null;
	/**
	 * Manifest permission list cached by canUseExternalStorage; stays null when the package
	 * requests none, so the lookup is tried again on the next call.
	 */
	static public List<String> requestedPermissions;
	static public long startTime;
	static public long lastTime;
	/**
	 * Evaluated once at class load with an exact, case-sensitive match on Build.BRAND; it switches
	 * getScreenDpi and isTablet to rules based on physical dpi.
	 */
	static public boolean isAllwinner = "Allwinner".compareTo(android.os.Build.BRAND) == 0;
	
	/**
	 * Returns Settings.Secure.ANDROID_ID, or a fresh random 32-character hex string when that is
	 * null; the fallback is not stored here, so getDeviceID persists it.
	 */
	static public String getAndroidId(Activity activity)
	{
		String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		if(androidId == null)
		{
			StringBuilder sb = new StringBuilder();
			UUID uuid = UUID.randomUUID();
			// Each long is emitted least significant byte first, giving 32 hex characters.
			long mostBits = uuid.getMostSignificantBits();
			long leastBits = uuid.getLeastSignificantBits();
			int i = 0;
			for (; i < 8; i++)
			{
				// A byte formatted with %02x is printed as unsigned, so every byte gives exactly
				// two hex digits, for example -1 gives "ff".
				byte b = (byte) (mostBits & 0xFF);
				sb.append(String.format("%02x", b));
				mostBits >>= 8;
			}
			for (; i < 16; i++)
			{
				byte b = (byte) (leastBits & 0xFF);
				sb.append(String.format("%02x", b));
				leastBits >>= 8;
			}
			androidId = sb.toString();
		}
		return androidId;
	}
	
	static public String getAppName(Context context)
	{
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	/**
	 * Captures the full printStackTrace output, including any "Caused by" chains, as one string.
	 */
	public static String getStackTraceString(Throwable e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}

	/**
	 * Depth-first: children are deleted before their directory. Delete failures are ignored, so
	 * part of the tree may remain.
	 */
	public static void deleteRecursively(File file)
	{

		if (file.exists())
		{
			if (file.isDirectory())
			{
				File children[] = file.listFiles();
				// listFiles returns null on an I/O error: then only the directory itself is tried.
				for (File child : children != null ? children : new File[0])
				{
					deleteRecursively(child);
				}
				file.delete();
			}
			else
			{
				file.delete();
			}
		}
	}

	@Keep
	public static void clearJavaCache()
	{
		// Removes the same code_cache directory that loadJavaLibrary uses as its optimized-dex
		// output.
		File targetDir = App.sActivity.getFilesDir().getParentFile();
		deleteRecursively(new File(targetDir, "code_cache"));
	}

	@Keep
	public static int findAsset(String name) throws IOException
	{
		// Reports available() of the freshly opened stream as the size; a missing asset surfaces
		// to the caller as IOException.
		InputStream input = App.sActivity.getAssets().open(name);
		int size = input.available();
		input.close();

		return size;
	}

	@Keep
	public static byte[] generateGUID()
	{
		// Fills guidBytes with the least significant byte of each half first, the same order
		// getAndroidId uses; for example mostBits 0x0102030405060708 gives bytes 08, 07, … 01 in
		// slots 0 to 7. Callers must copy the shared array before calling again.
		UUID uuid = UUID.randomUUID();
		long mostBits = uuid.getMostSignificantBits();
		long leastBits = uuid.getLeastSignificantBits();
		int i = 0;
		for(; i < 8; i++)
		{
			guidBytes[i] = (byte)(mostBits & 0xFF);
			mostBits >>= 8;
		}
		
		for(; i < 16; i++)
		{
			guidBytes[i] = (byte)(leastBits & 0xFF);
			leastBits >>= 8;
		}
		
		return guidBytes;
	}

	@Keep
	public static int getAndroidVersionCode()
	{
		return android.os.Build.VERSION.SDK_INT;
	}

	@Keep
	static public String[] getAssetList(String path)
	{
		try
		{
			// An unreadable path yields an empty array rather than null, so callers such as
			// chooseSplash can use length directly.
			return App.sActivity.getAssets().list(path);
		}
		catch (IOException e)
		{
			return new String[0];
		}
	}


	@Keep
	static public String getCacheDirectory()
	{
		if(cachePath == null)
		{
			// Cached after the first call; the first call requires App.sActivity.
			cachePath = App.sActivity.getCacheDir().getAbsolutePath();
		}

		return cachePath;
	}

	@Keep
	static public String getDataDirectory()
	{
		return App.sActivity.getFilesDir().getAbsolutePath();
	}

	@Keep
	static public boolean isExternalStorageManager()
	{
		// Before Android 11 there is no all-files access permission to hold, so true is reported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			return Environment.isExternalStorageManager();
		return true;
	}

	@Keep
	static public boolean canUseExternalStorage()
	{
		String[] storagePermission = {Manifest.permission.MANAGE_EXTERNAL_STORAGE};

		// On Android 10 and later, this tests whether the manifest requests
		// MANAGE_EXTERNAL_STORAGE, not whether the user has granted it; below that it is always
		// true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
		{
			if (App.sActivity != null && requestedPermissions == null) {
				try {
					PackageInfo info = App.sActivity.getPackageManager().getPackageInfo(App.sActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
					if (info != null && info.requestedPermissions != null && info.requestedPermissions.length > 0)
						requestedPermissions = Arrays.asList(info.requestedPermissions);
				} catch (PackageManager.NameNotFoundException ignored) {
				}
			}

			if (requestedPermissions != null && requestedPermissions.containsAll(Arrays.asList(storagePermission)))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	@Keep
	static public void askForManageExternalStoragePermission()
	{
		Activity activity = App.sActivity;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && activity != null)
		{
			try {
				// Opens the per-app all-files access screen. If starting it throws, the general
				// list screen is opened instead; an exception from that second start propagates.
				Uri uri = Uri.parse("package:" + activity.getPackageName());
				activity.startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri));
			} catch (Exception ex) {
				activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
			}
		}
	}

	@Keep
	static public String getDefaultLocale()
	{
		String locale = Locale.getDefault().toString();
		/// map the legacy Indonesian locale code to the current one
		if (locale.compareTo("in_ID") == 0)
			locale = "id_ID";

		return locale;
	}

	@Keep
	static public String getDefaultTimeZoneID()
	{
		return TimeZone.getDefault().getID();
	}

	@SuppressLint("ApplySharedPref")
	@Keep
	static public String getDeviceID()
	{
		// Built once per process and persisted under "deviceID" in prefs.dat, so the random
		// fallback from getAndroidId stays the same across launches. For example, model "A B"
		// becomes "A_B_" followed by the id.
		if (deviceId == null)
		{
			Activity activity = App.sActivity;
			SharedPreferences preferences = activity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);

			deviceId = preferences.getString("deviceID", null);
			if (deviceId == null)
			{
				String model = android.os.Build.MODEL.replace(" ", "_");
				deviceId = model + "_" + getAndroidId(activity);
				// commit writes synchronously, so the id is stored before it is returned; the lint
				// warning for that is suppressed above.
				preferences.edit().putString("deviceID", deviceId).commit();
			}
		}

		return deviceId;
	}

	@Keep
	static public String getExternalStorageDirectory()
	{
		String result = null;
		// Starts from the SECONDARY_STORAGE environment variable, but a removable primary external
		// storage takes precedence. The result is null unless the chosen directory exists.
		String sdPath = System.getenv("SECONDARY_STORAGE");

		if (Environment.isExternalStorageRemovable())
			sdPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		if (sdPath != null)
		{
			File file = new File(sdPath);
			if (file.exists())
				result = sdPath;
		}

		return result;
	}

	@Keep
	static public String getInternalStorageDirectory()
	{
		String result = null;
		// Primary external storage counts as internal only when it is not removable; otherwise the
		// result is null.
		if (!Environment.isExternalStorageRemovable())
		{
			result = Environment.getExternalStorageDirectory().getAbsolutePath();
		}

		return result;
	}

	@Keep
	static public String getLibraryPath()
	{
		ApplicationInfo info = App.sActivity.getApplicationInfo();
		// The trailing slash lets a file name be appended directly, as loadJavaLibrary does with
		// libraryPath + jarName.
		return info.nativeLibraryDir + "/";
	}

	@Keep
	static public long getLocalTimeMillis()
	{
		long now = System.currentTimeMillis();
		TimeZone tz = TimeZone.getDefault();
		// Adds the zone's current offset, including daylight saving, to UTC milliseconds, giving
		// local wall-clock time as epoch milliseconds; for example, in UTC+3 it adds 10,800,000.
		return now + tz.getOffset(now);
	}

	@Keep
	static public int getNavigationBarHeight()
	{
		// Measured lazily; 0 is returned whenever no bar was detected.
		if (navigationBarHeight == -1)
		{
			updateNavigationBarSize();
		}

		return hasNavigationBar ? navigationBarHeight : 0;
	}

	@Keep
	static public int getNavigationBarHeightLandscape()
	{
		if (navigationBarHeightLandscape == -1)
		{
			updateNavigationBarSize();
		}

		return hasNavigationBar ? navigationBarHeightLandscape : 0;
	}

	@Keep
	static public int getNavigationBarWidth()
	{
		if (navigationBarWidth == -1)
		{
			updateNavigationBarSize();
		}

		return hasNavigationBar ? navigationBarWidth : 0;
	}

	@Keep
	static public String getOsVersion()
	{
		return Build.VERSION.RELEASE;
	}

	@Keep
	static public int getScreenDpi()
	{
		DisplayMetrics dm = App.sActivity.getResources().getDisplayMetrics();
		// The cast applies to the sum before the integer division; for example, 160.5 + 159.7
		// becomes 320, which gives 160.
		if (isAllwinner)
			return (int)(dm.xdpi + dm.ydpi) / 2;
		return dm.densityDpi;
	}

	@Keep
	static public Point getScreenSize()
	{
		// Real size including system bars, in a new Point per call; it stays (0, 0) when no
		// activity is set.
		Point size = new Point();
		Activity activity = App.sActivity;
		if (activity != null)
			activity.getWindowManager().getDefaultDisplay().getRealSize(size);
		return size;
	}

	@Keep
	static public int getStatusBarHeight()
	{
		// Measured once; the navigation bar is measured first if needed. It stays -1 when there is
		// no activity or the platform dimension is missing.
		if (statusBarHeight == -1)
		{
			Activity activity = App.sActivity;
			if (activity != null)
			{
				if (navigationBarHeight == -1)
				{
					updateNavigationBarSize();
				}

				Resources resources = activity.getResources();
				int idKey = resources.getIdentifier("status_bar_height", "dimen", "android");
				if (idKey > 0)
				{
					try
					{
						statusBarHeight = resources.getDimensionPixelSize(idKey);
					}
					catch (Resources.NotFoundException e)
					{
					}
				}
			}
		}

		return statusBarHeight;
	}

	static public native String NativeLoadString(String id);
	static public native String NativeLoadStringWithParam(String id, String param);

	/**
	 * Content URIs of the external image, video and audio tables as strings, fixed at class load.
	 */
	@Keep
	final static public String sImageLibPath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
	@Keep
	final static public String sVideoLibPath = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();
	@Keep
	final static public String sAudioLibPath = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();

	/**
	 * Decides whether a navigation bar exists, then reads its sizes from platform dimensions. The
	 * config_showNavigationBar resource gives the first answer. The hidden SystemProperties,
	 * reached by reflection, can then override it: "1" forces no bar, "0" sets a bar when the real
	 * height differs from the display height, and any other value on API 19 to 24 compares the
	 * real size with the display size. Any reflection failure keeps the resource answer.
	 */
	static public void updateNavigationBarSize()
	{
		Activity activity = App.sActivity;
		if (activity == null)
			return;

		Resources resources = activity.getResources();
		int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
		if (id > 0)
		{
			try
			{
				hasNavigationBar = resources.getBoolean(id);
			}
			catch (Resources.NotFoundException e)
			{
			}
		}

		try
		{
			Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
			Method getMethod = systemPropertiesClass.getMethod("get", new Class[]{String.class});

			final String navBarOverride = (String) getMethod.invoke(null, "qemu.hw.mainkeys");
			if ("1".equals(navBarOverride))
			{
				hasNavigationBar = false;
			}
			else if ("0".equals(navBarOverride))
			{
				// This branch can only turn the bar on, never off.
				if (getScreenSize().y != activity.getWindowManager().getDefaultDisplay().getHeight())
					hasNavigationBar = true;
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1)
			{
				Point sz = getScreenSize();
				Display display = activity.getWindowManager().getDefaultDisplay();
				hasNavigationBar = !(sz.x == display.getWidth() && sz.y == display.getHeight());
			}
		}
		catch (Exception e)
		{
		}

		// Resetting to 0 means a device without a bar ends with 0 here instead of -1, so later
		// getters don't remeasure.
		navigationBarHeightLandscape = navigationBarWidth = 0;
		if (hasNavigationBar)
		{
			int key = resources.getIdentifier("navigation_bar_height", "dimen", "android");
			if (key > 0)
			{
				try
				{
					navigationBarHeight = resources.getDimensionPixelSize(key);
				}
				catch (Resources.NotFoundException e)
				{
				}
			}

			Point point = getScreenSize();
			// Smallest side in dp is pixels × 160 / dpi, in integer arithmetic; for example, 1080
			// px at 420 dpi gives 411. Below 570 the side-bar width is read, otherwise the
			// landscape bottom height.
			if (Math.min(point.x, point.y) * 160 / getScreenDpi() < 570)
			{
				key = resources.getIdentifier("navigation_bar_width", "dimen", "android");
				if (key > 0)
				{
					try
					{
						navigationBarWidth = resources.getDimensionPixelSize(key);
					}
					catch (Resources.NotFoundException e)
					{
					}
				}
			}
			else
			{
				key = resources.getIdentifier("navigation_bar_height_landscape", "dimen", "android");
				if (key > 0)
				{
					try
					{
						navigationBarHeightLandscape = resources.getDimensionPixelSize(key);
					}
					catch (Resources.NotFoundException e)
					{
					}
				}
			}
		}
	}

	/**
	 * The natural orientation is fixed on the first call. Rotation 0 or 180 with width ≤ height,
	 * or 90 or 270 with width ≥ height, means a portrait-natural device. For example, on a
	 * landscape-natural tablet, rotation 90 maps to reverse portrait. An unknown rotation gives
	 * UNSPECIFIED.
	 */
	static public int rotationToOrientation(int rotation)
	{
		if (!orientationResolved)
		{
			Point size = getScreenSize();
			portrait = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && size.x <= size.y) ||
					((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && size.x >= size.y);
			orientationResolved = true;
		}

		if (portrait)
		{
			if (rotation == Surface.ROTATION_0)
			{
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
			if (rotation == Surface.ROTATION_90)
			{
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			if (rotation == Surface.ROTATION_180)
			{
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
			if (rotation == Surface.ROTATION_270)
			{
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
		}
		else
		{
			if (rotation == Surface.ROTATION_0)
			{
				return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			if (rotation == Surface.ROTATION_90)
			{
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			}
			if (rotation == Surface.ROTATION_180)
			{
				return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
			}
			if (rotation == Surface.ROTATION_270)
			{
				return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			}
		}

		return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	}

	static public int getCurrentOrientation()
	{
		Activity activity = App.sActivity;
		// Requires App.sActivity to be non-null.
		return rotationToOrientation(activity.getWindowManager().getDefaultDisplay().getRotation());
	}

	static public int dpToPx(Context context, int dp)
	{
		// Rounds to the nearest pixel; for example, 3 dp at density 2.625 is 7.875, which gives 8.
		return Math.round(context.getResources().getDisplayMetrics().density * dp);
	}

	/**
	 * Traces the outline counter-clockwise from the top edge. Each corner is a -90° arc inside a
	 * diameter-sized square, which tempRectF is shifted to by changing only the two sides that
	 * differ from the previous corner. The shared roundRectPath is returned.
	 */
	static public Path createRoundRectPath(float left, float top, float right, float bottom, float radius)
	{
		float diameter = 2.0f * radius;
		roundRectPath.reset();
		roundRectPath.moveTo(left + radius, top);

		// top-left corner
		tempRectF.set(left, top, left + diameter, top + diameter);
		// 270° is the top point of the corner oval, which matches the moveTo above; the arc sweeps
		// back to 180°, the left point.
		roundRectPath.arcTo(tempRectF, 270.0f, -90.0f);
		roundRectPath.lineTo(left, bottom - radius);

		// bottom-left corner
		tempRectF.top = bottom - diameter;
		tempRectF.bottom = bottom;
		roundRectPath.arcTo(tempRectF, 180.0f, -90.0f);
		roundRectPath.lineTo(right - radius, bottom);

		// bottom-right corner
		tempRectF.left = right - diameter;
		tempRectF.right = right;
		roundRectPath.arcTo(tempRectF, 90.0f, -90.0f);
		roundRectPath.lineTo(right, top + radius);

		// top-right corner
		tempRectF.top = top;
		tempRectF.bottom = top + diameter;
		roundRectPath.arcTo(tempRectF, 0.0f, -90.0f);
		roundRectPath.close();

		return roundRectPath;
	}

	/**
	 * Picks the logo/logo_WxH.png that covers width×height best. scale makes the image cover the
	 * target. overflow is the excess that would be cropped, with width excess halved. The score
	 * multiplies overflow by a penalty for scaling away from 1, and the lowest score wins, with
	 * ties going to the earlier name.
	 */
	@Keep
	static public String chooseSplash(double width, double height)
	{
		String[] files = getAssetList("logo");
		int count = files.length;
		if (count > 0)
		{
			int[] widths = new int[files.length];
			int[] heights = new int[files.length];

			// file names look like logo_<width>x<height>.png
			for (int i = 0; i < count; i++)
			{
				String name = files[i];
				if (name.startsWith("logo_") && name.endsWith(".png"))
				{
					// Only the text between the "logo_" prefix and ".png" suffix is split on "x".
					// For example, "logo_1080x1920.png" gives 1080 and 1920. A name with no "x"
					// leaves dims with one element and counts as unusable, like a non-number.
					String[] dims = name.substring(5, name.length() - 4).split("x");
					try
					{
						widths[i] = Integer.parseInt(dims[0]);
						heights[i] = Integer.parseInt(dims[1]);
					}
					catch (RuntimeException e)
					{
						// Both NumberFormatException and the index error from a single-part split
						// are RuntimeExceptions, so either one leaves the entry at zero, which the
						// scoring loop skips.
						widths[i] = 0;
						heights[i] = 0;
					}
				}
			}

			int best = -1;
			double bestScore = width;
			for (int i = 0; i < count; i++)
			{
				if (widths[i] > 0 && heights[i] > 0)
				{
					double scale = Math.max(width / widths[i], height / heights[i]);
					double overflow = Math.max((widths[i] * scale - width) / 2.0, heights[i] * scale - height);
					// For example, a 1080×1920 target with a 1080×1800 image gives scale 1.0667,
					// overflow 36 and score 38.4; a 720×1280 image gives scale 1.5, overflow 0 and
					// score 0.
					double score = (Math.abs(scale - 1.0) + 1.0) * overflow;
					if (best == -1 || score < bestScore)
					{
						best = i;
						bestScore = score;
					}
				}
			}

			// best stays -1 when no name in "logo" matched the pattern: no splash then.
			return best != -1 ? "logo/" + files[best] : null;
		}

		return null;
	}

	@Keep
	static public long getTotalMemory()
	{
		try
		{
			// The first line reads like "MemTotal: 3809124 kB". Cutting at " kB" and taking the
			// last space-separated token gives the number in kB, which is converted to bytes; for
			// example, 3809124 gives 3,900,542,976.
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			String load = reader.readLine();

			String[] memoryLine = load.split(" kB")[0].split(" ");
			long result = Long.parseLong(memoryLine[memoryLine.length - 1]);
			reader.close();

			return result * 1024;
		}
		catch (IOException ex)
		{
			return 128 * 1000 * 1000; /// fallback when /proc/meminfo can't be read
		}
	}

	@Keep
	static public long getUsedMemory()
	{
		// Total PSS of this process, reported in kB and converted to bytes.
		ActivityManager manager = (ActivityManager)App.sActivity.getSystemService(Context.ACTIVITY_SERVICE);
		pids[0] = android.os.Process.myPid();
		Debug.MemoryInfo[] info = manager.getProcessMemoryInfo(pids);
		return info[0].getTotalPss() * 1024;
	}

	@Keep
	static public Rect getWorkArea()
	{
		// Real screen size minus the status bar and the navigation bar for the current
		// orientation. In landscape the bar is subtracted from the width or the height, since
		// updateNavigationBarSize fills only one of them. For example, portrait 1080×2340 with a
		// 63 px status bar and a 126 px navigation bar gives (0, 0, 1080, 2151). Null when no
		// activity is set.
		if (App.sActivity != null)
		{
			Point size = getScreenSize();
			final int orientation = getCurrentOrientation();

			// A local variable, separate from the static portrait field, which holds the natural
			// orientation.
			boolean portrait = orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
			int vertical = portrait ? getNavigationBarHeight() : getNavigationBarHeightLandscape();
			int horizontal = portrait ? 0 : getNavigationBarWidth();

			workAreaRect.left = 0;
			workAreaRect.top = 0;
			workAreaRect.right = size.x - horizontal;
			workAreaRect.bottom = size.y - getStatusBarHeight() - vertical;

			return workAreaRect;
		}

		return null;
	}

	@Keep
	static public boolean isDaylightTime()
	{
		return TimeZone.getDefault().inDaylightTime(new Date());
	}

	@Keep
	static public boolean isDeviceSlow()
	{
		Configuration config = App.sActivity.getResources().getConfiguration();
		// Compares the screen size class (1 small to 4 xlarge) with twice the core count. For
		// example, one core with a normal screen (2 ≥ 2) is slow, while two cores need an xlarge
		// screen.
		return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Runtime.getRuntime().availableProcessors() * 2;
	}

	@Keep
	public static byte[] compressBitmap(Bitmap bitmap, boolean isJpeg)
	{
		Bitmap.CompressFormat compressFormat = isJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Quality 100 is ignored for PNG, which is lossless; null is returned when compression
		// fails.
		if (bitmap.compress(compressFormat, 100, output))
			return output.toByteArray();
		return null;
	}

	@Keep
	public static Bitmap concatBitmap(Bitmap bmp1, Bitmap bmp2)
	{

		// Stacks bmp2 below bmp1 in a new bitmap using bmp1's width and config; bmp2 is scaled
		// into the lower rectangle to match that width.
		int width = bmp1.getWidth();
		int height = bmp1.getHeight() + bmp2.getHeight();
		Bitmap bmOverlay = Bitmap.createBitmap(width, height, bmp1.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmp1, new Matrix(), null);
		canvas.drawBitmap(bmp2, null, new Rect(0, bmp1.getHeight(), bmp1.getWidth(), bmp1.getHeight() + bmp2.getHeight()), null);

		return bmOverlay;
	}

	@SuppressLint({ "SetWorldReadable", "SetWorldWritable" })
	static public File createTimestampedFile(String sysDir, String extension)
	{
		try
		{
			// Creates the directory under the cache directory if needed and makes it
			// world-readable, writable and executable. The file name has the form yyyyMMdd_HHmmss
			// plus the extension, so calls within the same second return the same existing file.
			File logDir = new File(Utils.getCacheDirectory() + "/" + sysDir);

			if (logDir.exists() || logDir.mkdirs())
			{
				logDir.setReadable(true, false);
				logDir.setExecutable(true, false);
				logDir.setWritable(true, false);

				Calendar c = Calendar.getInstance();

				String strCurrentDate = String.format("%02d", c.get(Calendar.YEAR)) + String.format("%02d", (c.get(Calendar.MONTH) + 1))
						+ String.format("%02d", c.get(Calendar.DAY_OF_MONTH)) + "_"
						+ String.format("%02d", c.get(Calendar.HOUR_OF_DAY)) + String.format("%02d", c.get(Calendar.MINUTE)) + String.format("%02d", c.get(Calendar.SECOND))
						+ extension;

				File file = new File(logDir, strCurrentDate);
				file.setReadable(true, false);
				file.setExecutable(true, false);
				file.setWritable(true, false);
				if (file.exists() || file.createNewFile())
					return file;

				return null;
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	@Keep
	static public boolean copyAssetToFile(String name, String asset, String filepath)
	{
		// One pass collapses doubled slashes, so "a///b" still becomes "a//b". name is appended
		// without a separator, so asset and filepath must end with "/".
		asset = asset.replace('\\', '/').replaceAll("//", "/");
		filepath = filepath.replace('\\', '/').replaceAll("//", "/");

		File file = new File(filepath);
		// The destination directory itself is created first; false is returned if it can't be
		// made.
		if (!file.exists() && !file.mkdirs())
			return false;

		boolean result = false;
		InputStream in = null;
		FileOutputStream out = null;

		try
		{
			in = App.sActivity.getAssets().open(asset + name);

			out = new FileOutputStream(filepath + name);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1)
			{
				out.write(buf, 0, len);
			}

			out.flush();

			result = true;
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}

			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		return result;
	}

	static public boolean hasDeveloperAsset(Context context)
	{
		InputStream in = null;

		try
		{
			in = context.getAssets().open("developer");
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		return in != null;
	}

	@Keep
	static public byte[] loadAsset(String name)
	{
		InputStream in = null;
		byte[] ret = null;

		try
		{
			in = App.sActivity.getAssets().open(name);

			// The buffer is sized from available() and filled by one read; any failure, including
			// a missing asset, returns null.
			ret = new byte[in.available()];

			in.read(ret);
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		return ret;
	}

	@Keep
	static public DexClassLoader loadJavaLibrary(String libraryPath, String jarName)
	{
		// Ensures code_cache exists for optimized dex output. The jar is loaded from libraryPath +
		// jarName, with libraryPath also as the native library search path and the system class
		// loader as parent.
		File targetDir = App.sActivity.getFilesDir().getParentFile();
		File codeCacheDir = new File(targetDir, "code_cache");
		if (!codeCacheDir.exists())
		{
			codeCacheDir.mkdirs();
		}

		return new DexClassLoader(libraryPath + jarName, codeCacheDir.getAbsolutePath(), libraryPath, ClassLoader.getSystemClassLoader());
	}

	@SuppressLint("ApplySharedPref")
	static public void removePreferences(String keys[])
	{
		// Uses the same prefs.dat store as getDeviceID; because deviceId is also cached in memory,
		// removing "deviceID" takes effect only in a new process.
		SharedPreferences preferences = App.sActivity.getSharedPreferences("prefs.dat", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		for (String key : keys)
			editor.remove(key);

		editor.commit();
	}

	@Keep
	static public Address createAddressData(String city, String state, String zip, String country, String street, String building)
	{
		Address address = new Address(Locale.getDefault());
		address.setLocality(city);
		address.setAdminArea(state);
		address.setPostalCode(zip);
		address.setCountryName(country);
		address.setThoroughfare(street);
		address.setSubThoroughfare(building);

		return address;
	}

	@Keep
	static public InputStream openFileInputStream(String path)
	{
		InputStream result = null;
		// Parses the path as a URI and opens it through the ContentResolver; any failure prints
		// the stack trace and returns null.
		Uri uri = Uri.parse(path);

		try
		{
			result = App.sActivity.getContentResolver().openInputStream(uri);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	@Keep
	static public Bitmap createBitmap(NativeFileInputStream stream)
	{
		// BitmapFactory returns null when the stream can't be decoded.
		return BitmapFactory.decodeStream(stream);
	}

	@Keep
	static public Bitmap createBitmap(int[] colors, int width, int height)
	{
		// colors must hold at least width × height ARGB values.
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
	}

	@Keep
	static public Location createLocation(long time, double latitude, double longitude, double altitude, float bearing, float speed, float accuracy)
	{
		Location location = new Location(LocationManager.PASSIVE_PROVIDER);

		location.setTime(time);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setAltitude(altitude);
		location.setBearing(bearing);
		location.setSpeed(speed);
		location.setAccuracy(accuracy);

		return location;
	}

	@Keep
	static public String getDownloadsDirectory()
	{
		// Null when the public Downloads directory is unavailable or can't be created.
		File downloadsFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		if (downloadsFile == null || !(downloadsFile.exists() || downloadsFile.mkdirs()))
			return null;

		return downloadsFile.getAbsolutePath();
	}

	@Keep
	static public void scanContent(String path)
	{
		String[] scanPaths = new String[]{path};
		// Requests an asynchronous media scan with no MIME type and no completion callback.
		MediaScannerConnection.scanFile(App.sActivity, scanPaths, null, null);
	}

	@Keep
	static public Uri createUri(String path)
	{
		return ExFileProvider.getUriForPath(App.sActivity, path);
	}

	/**
	 * Reads the DATA column of the first row for the URI; null when the query returns no cursor,
	 * no rows or no such column.
	 */
	static public String getDataPath(Context context, Uri documentUri)
	{
		String result = null;
		String columnKey = MediaStore.MediaColumns.DATA;
		String[] columns = new String[]{columnKey};
		final ContentResolver resolver = context.getContentResolver();
		final Cursor cursor = resolver.query(documentUri, columns, null, null, null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				int index = cursor.getColumnIndex(columnKey);
				if (index != -1)
				{
					result = cursor.getString(index);
				}
			}

			cursor.close();
		}

		return result;
	}

	@Keep
	static public String getContentPath(String path)
	{
		String result = null;
		Uri documentUri = Uri.parse(path);
		Context context = App.sActivity;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			result = getDataPath(context, documentUri);
		}
		else
		{
			final String authority = documentUri.getHost();
			// Only documents from the media provider are resolved through their id; every other
			// URI is queried directly for its DATA column.
			if (authority != null && authority.contains("com.android.providers.media"))
			{
				String wholeID = DocumentsContract.getDocumentId(documentUri);
				// Media document ids have the form "type:id": the type ("image", "video" or "audio")
				// names the table, and the numeric part after the colon is the row's id.
				String type = wholeID.split(":")[0];
				String id = wholeID.split(":")[1];
				// Any type other than "video" or "audio" is looked up in the images table.
				Uri table = "video".equals(type) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
						: "audio".equals(type) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				String columnKey = MediaStore.MediaColumns.DATA;
				String[] columns = new String[]{columnKey};
				String sel = MediaStore.MediaColumns._ID + "=?";
				Cursor cursor = context.getContentResolver().
						query(table, columns, sel, new String[]{id}, null);
				if (cursor != null)
				{
					if (cursor.moveToFirst())
					{
						int index = cursor.getColumnIndex(columns[0]);
						if (index != -1)
							result = cursor.getString(index);
					}

					cursor.close();
				}
			}
			else
			{
				result = getDataPath(context, documentUri);
			}
		}

		return result;
	}

	@Keep
	static public String getExchangeDirectory()
	{
		String path = null;
		Activity activity = App.sActivity;

		if (activity != null)
		{
			// Prefers the app-specific external files directory and falls back to the internal
			// files directory when external storage is unavailable; the result is null only
			// without an activity.
			File directory = activity.getExternalFilesDir(null);
			if (directory == null)
				directory = activity.getFilesDir();
			path = directory.getAbsolutePath();
		}

		return path;
	}

	/**
	 * Deletes the file on disk first, then the provider row; true only when both succeed. A failed
	 * file delete leaves the row in place.
	 */
	@Keep
	static public boolean removeContent(String path)
	{
		boolean result = false;
		Uri uri = Uri.parse(path);
		String dataPath = getContentPath(path);
		if (dataPath != null)
		{
			File file = new File(dataPath);
			if (file.exists() && file.delete())
			{
				if (App.sActivity.getContentResolver().delete(uri, null, null) > 0)
					result = true;
			}
		}

		return result;
	}

	@Keep
	public static boolean isTablet()
	{
		// For isAllwinner, the diagonal in inches is computed from pixels and physical dpi, and 7
		// or more counts as a tablet; for example, 1024×600 at 160 dpi gives about 7.4. Otherwise
		// the large or xlarge size class counts as a tablet.
		if (isAllwinner)
		{
			Display display = App.sActivity.getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			float x = metrics.widthPixels / metrics.xdpi;
			float y = metrics.heightPixels / metrics.ydpi;

			return Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)) >= 7.0;
		}

		int screenLayout = App.sActivity.getResources().getConfiguration().screenLayout;
		return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Keep static public int getTimeZoneCurrentOffset()
	{
		// Includes daylight saving in effect now, unlike getTimeZoneRawOffset.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis());
	}

	@Keep static public int getTimeZoneRawOffset()
	{
		return TimeZone.getDefault().getRawOffset();
	}

	@Keep static public int getTimeZoneDSTSavings()
	{
		return TimeZone.getDefault().getDSTSavings();
	}

	/**
	 * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
	 * characters, or "" if MD5 is unavailable.
	 */
	public static String md5(final String s)
	{
		try
		{
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest)
			{
				// Masking with 0xFF turns the signed byte into 0..255; for example, 5 gives "5",
				// which is then padded to "05".
				StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
				while (h.length() < 2)
					h.insert(0, "0");
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return "";
	}

	@Keep
	static public void printTime()
	{
		// Only records timestamps: startTime is taken on the first call, and lastTime is set to
		// the current time on every call.
		long currentTime = System.currentTimeMillis();
		if (startTime == 0)
			startTime = currentTime;

		if (lastTime == 0)
			lastTime = currentTime;

		lastTime = currentTime;
	}
}
