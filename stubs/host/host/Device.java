/*
 * Host stand-in for the device and Android around the app (the core jobs), for scripts and tests: starting the app
 * from a link or a second time, the answer of another app the app started for a result, the user's answer to a
 * permission request, the battery, network, cameras and system features, the download manager doing its
 * downloads, assets added for a run, a media store over a folder, and an engine call made from a worker thread.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import com.e1c.mobile.App;

import engine.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

public class Device
{
	private static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the app as the launcher icon does (url null) or a link (a VIEW intent). A finished App is destroyed first,
	 * as Android does. With an App running, Android makes a second App instance; else the app starts anew and this
	 * waits (10 s at most) for engine init.
	 */
	public static App launch(String url)
	{
		destroy();
		boolean running = App.sActivity != null;
		Intent intent = url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		App app = Robolectric.buildActivity(App.class, intent).setup().get();
		Host.screen = app;
		for (long end = System.currentTimeMillis() + 10000; !running && app.contentGroup == null && System.currentTimeMillis() < end; )
			Host.idle(10);
		return app;
	}

	/** Android destroys the App if it has finished (App.exit). */
	public static void destroy()
	{
		if (App.sActivity != null && App.sActivity.isFinishing())
			ReflectionHelpers.callInstanceMethod(App.sActivity, "performDestroy");
	}

	/** Delivers a link to the running app (launchMode singleTask): onNewIntent with a VIEW intent. */
	public static void link(String url)
	{
		App.sActivity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		idle();
	}

	/**
	 * The other app that the app started last for a result closes with resultCode and, if data is not null, a
	 * result intent with that data URI. Returns the intent it was started with (as a URI).
	 */
	public static String answer(int resultCode, String data)
	{
		ShadowActivity app = shadowOf(App.sActivity);
		Intent started = app.getNextStartedActivityForResult().intent;
		app.receiveResult(started, resultCode, data == null ? null : new Intent(null, Uri.parse(data)));
		idle();
		return started.toUri(0);
	}

	/** Permissions the user granted to the app before. */
	public static void grant(String[] permissions)
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	/**
	 * The user answers the app's pending permission request (the system's dialog, which Android starts for a result):
	 * grants or denies all it asked for. Returns those permissions.
	 */
	public static String[] permit(boolean granted)
	{
		ShadowActivity app = shadowOf(App.sActivity);
		Intent request = app.getNextStartedActivityForResult().intent;
		String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		if (granted)
			grant(names);
		else
			shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
		int[] results = new int[names.length];
		Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		app.receiveResult(request, Activity.RESULT_OK, new Intent()
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
		idle();
		return names;
	}

	/** The battery reports level of scale (the sticky ACTION_BATTERY_CHANGED). */
	public static void battery(int level, int scale)
	{
		context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
			.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
	}

	/** The active network: type and subtype as ConnectivityManager and TelephonyManager name them; type -1 for none. */
	public static void network(int type, int subtype, boolean roaming)
	{
		NetworkInfo info = null;
		if (type != -1)
		{
			info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
			ReflectionHelpers.callInstanceMethod(info, "setRoaming", ReflectionHelpers.ClassParameter.from(boolean.class, roaming));
		}
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	/** The device has a camera (Camera2) with the id, hardware level (CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_*) and flash unit or not. */
	public static void camera(String id, int hardwareLevel, boolean flash)
	{
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(characteristics).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, hardwareLevel);
		shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
		shadowOf((CameraManager) context().getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
	}

	/** Whether the torch of the camera with the id is on. */
	public static boolean torch(String id)
	{
		return shadowOf((CameraManager) context().getSystemService(Context.CAMERA_SERVICE)).getTorchMode(id);
	}

	/** The device has (or lacks) a system feature (PackageManager.FEATURE_*). */
	public static void feature(String name, boolean present)
	{
		shadowOf(context().getPackageManager()).setSystemFeature(name, present);
	}

	/**
	 * The download manager does the downloads queued so far: fetches each URL into its destination file and
	 * broadcasts ACTION_DOWNLOAD_COMPLETE with its id. Returns how many it did.
	 */
	public static int downloads() throws Exception
	{
		DownloadManager manager = (DownloadManager) context().getSystemService(Context.DOWNLOAD_SERVICE);
		int done = 0;
		// Robolectric's download manager numbers the requests from 0
		for (long id = 0, seen = 0; seen < shadowOf(manager).getRequestCount(); id++)
		{
			DownloadManager.Request request = shadowOf(manager).getRequest(id);
			if (request == null)
				continue;
			seen++;
			if (shadowOf(request).getStatus() == DownloadManager.STATUS_SUCCESSFUL)
				continue;
			try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream())
			{
				Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
			context().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			idle();
			done++;
		}
		return done;
	}

	/** A web server on 127.0.0.1 that serves the text at /file; returns that URL. */
	public static String serve(String text) throws Exception
	{
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file", exchange -> {
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
	}

	/** Adds assets to the app for this run, given as name, text pairs (stored, as aapt stores media files). */
	public static void assets(String[] pairs) throws Exception
	{
		File apk = File.createTempFile("assets", ".apk");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk)))
		{
			for (int i = 0; i < pairs.length; i += 2)
			{
				byte[] bytes = pairs[i + 1].getBytes(StandardCharsets.UTF_8);
				ZipEntry entry = new ZipEntry("assets/" + pairs[i]);
				CRC32 crc = new CRC32();
				crc.update(bytes);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(bytes.length);
				entry.setCrc(crc.getValue());
				zip.putNextEntry(entry);
				zip.write(bytes);
			}
		}
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(context().getAssets(), apk.getPath());
	}

	/** A media store (authority "media", as MediaStore's URIs name it) over the files of a folder. */
	public static void media(String folder)
	{
		MediaStore.folder = new File(folder);
		Robolectric.setupContentProvider(MediaStore.class, "media");
	}

	/**
	 * Makes an engine call (a script line) on a worker thread, as the engine does from its own threads, and returns
	 * at once; join gives its result.
	 */
	public static Future<Object> worker(String line)
	{
		Callable<Object> call = () -> {
			List<String> t = call(Host.class, "tokens", String.class, line.trim());
			String name = t.get(0);
			Object self = name.startsWith("$") ? Host.vars.get(name.substring(0, name.lastIndexOf('.'))) : null;
			Class<?> cls = self != null ? self.getClass() : call(Host.class, "type", String.class, name.substring(0, name.lastIndexOf('.')));
			Method invoke = Host.class.getDeclaredMethod("invoke", Class.class, Object.class, String.class, List.class);
			invoke.setAccessible(true);
			return invoke.invoke(null, cls, self, name.substring(name.lastIndexOf('.') + 1), t.subList(1, t.size()));
		};
		FutureTask<Object> task = new FutureTask<>(call);
		Thread thread = new Thread(task, "engine worker");
		thread.setDaemon(true);
		thread.start();
		return task;
	}

	/** Waits (10 s at most) for the worker's call to return, while the UI thread runs, and gives its result. */
	public static Object join(Future<Object> worker) throws Exception
	{
		for (long end = System.currentTimeMillis() + 10000; !worker.isDone() && System.currentTimeMillis() < end; )
			Host.idle(10);
		try
		{
			return worker.get(0, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		catch (ExecutionException e)
		{
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T call(Class<?> cls, String name, Class<?> type, Object arg) throws Exception
	{
		Method m = cls.getDeclaredMethod(name, type);
		m.setAccessible(true);
		return (T) m.invoke(null, arg);
	}

	/**
	 * Android's media store over one folder: row i + 1 is the folder's i-th file by name. The video and audio tables
	 * hold the files of those types, the images table (and any other URI) the rest; a selection "_id=?" is kept.
	 */
	public static class MediaStore extends ContentProvider
	{
		static File folder;

		private static File[] files()
		{
			File[] files = folder.listFiles(File::isFile);
			Arrays.sort(files);
			return files;
		}

		private static File file(Uri uri)
		{
			String id = uri.getLastPathSegment();
			File[] files = files();
			return id != null && id.matches("\\d+") && Integer.parseInt(id) >= 1 && Integer.parseInt(id) <= files.length
				? files[Integer.parseInt(id) - 1] : null;
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// Only a selection of exactly "_id=?" filters rows in this stub, and the projection
			// and sort order are ignored, unlike Android's media store, which applies all three.
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_display_name", "_data", "_size", "date_added", "date_modified"});
			File one = file(uri);
			File[] files = files();
			List<String> path = uri.getPathSegments();
			String table = path.size() > 1 ? path.get(1) : "";
			for (int i = 0; i < files.length; i++)
				if ((one == null || one.equals(files[i])) && (!"_id=?".equals(selection) || selectionArgs[0].equals(String.valueOf(i + 1)))
					&& (!Arrays.asList("images", "video", "audio").contains(table) || table.equals(kind(files[i]))))
					cursor.addRow(new Object[] {i + 1, files[i].getName(), files[i].getPath(), files[i].length(),
						files[i].lastModified() / 1000, files[i].lastModified() / 1000});
			return cursor;
		}

		/** The table a file is in: "video", "audio" or "images". */
		private static String kind(File file)
		{
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
			return type != null && type.startsWith("video/") ? "video" : type != null && type.startsWith("audio/") ? "audio" : "images";
		}

		@Override
		public String getType(Uri uri)
		{
			File file = file(uri);
			return file == null ? null
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException
		{
			File file = file(uri);
			if (file == null)
				throw new java.io.FileNotFoundException(uri.toString());
			// The mode is ignored and the file always opens read-only, unlike Android's media
			// store, which opens it for writing when the mode asks.
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			// Nothing is added and null comes back in this stub, unlike Android's media store,
			// which adds the row and returns its URI.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			// Deletes and updates change nothing here and always count 0, unlike Android's media
			// store, which changes the rows and counts them.
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}
}
