/*
 * Turns file paths into content URIs and serves the files behind them. getUriForPath maps a path
 * under the app's files directory, cache directory or, from Android N, the exchange directory to a
 * URI whose path starts with "files", "cache" or "docs" under the authority package name plus
 * ".fileprovider", and records the file in the static fileByUri map. Other existing files get a
 * URI from the base FileProvider path strategy. delete, query and openFile look the URI up in
 * fileByUri first and fall back to the base provider, while getType falls back to the URI's own
 * path.
 */
package com.e1c.mobile;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import shared.text.strings.util.StringUtils;

public class ExFileProvider extends FileProvider {
	/**
	 * Columns query reports when the caller passes a null projection: the file name and its length
	 * in bytes.
	 */
	public final static String[] defaultProjection = new String[] {
		OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

	public static Uri getUriForPath(Context context, String path) {
		Uri uri = Uri.parse(path);

		String scheme = "";
		if (uri.isAbsolute()) {
			scheme = uri.getScheme();
			String scheme2 = scheme.toLowerCase(Locale.ROOT);
			if (!scheme.equals(scheme2)) {
				scheme = scheme2;
				uri = uri.buildUpon().scheme(scheme).build();
			}
		}

		if ("file".compareToIgnoreCase(scheme) == 0 || path.startsWith("/")) {
			path = uri.getPath();

			final String authority = context.getPackageName() + ".fileprovider";
			try {
				// Both sides are canonicalized so that links or ".." segments in the input still
				// resolve to the directory the file really lies in.
				final String filesPath = context.getFilesDir().getCanonicalPath();
				final String cachePath = context.getCacheDir().getCanonicalPath();

				final String exPath = Utils.getExchangeDirectory();

				final File pathFile = new File(path);
				final String pathC = pathFile.getCanonicalPath();

				String id = null;
				if (pathC.startsWith(filesPath)) {
					id = "files" + pathC.substring(filesPath.length());
				} else if (pathC.startsWith(cachePath)) {
					id = "cache" + pathC.substring(cachePath.length());
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && exPath != null && pathC.startsWith(exPath)) {
					id = "docs" + pathC.substring(exPath.length());
				}
				if (id != null) {
					uri = new Uri.Builder()
						.scheme(ContentResolver.SCHEME_CONTENT)
						.authority(authority)
						.path(id)
						.build();
					// Remember the file so this provider can serve the generated URI.
					fileByUri.put(uri, pathFile);
				} else if (pathFile.isFile() || pathFile.isDirectory()) {
					// Such URIs are not recorded in fileByUri, so later calls for them go to the
					// base provider; a path naming nothing keeps the parsed URI.
					uri = FileProvider.getPathStrategy(context, authority).getUriForFile(pathFile);
				}
			} catch (IOException e) {
				throw new IllegalArgumentException(StringUtils.concat("Failed to resolve canonical path for ", path));
			}
		}

		return uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Returns 1 when the file was removed and 0 otherwise.
		File file = getFileForUri(uri);
		if (file == null)
			return mStrategy.getFileForUri(uri).delete() ? 1 : 0;
		return file.delete() ? 1 : 0;
	}

	@Override
	public String getType(Uri uri) {
		String extension = null;

		// The extension is the text after the last dot, so "a.tar.gz" gives "gz"; for unrecorded
		// URIs the whole path is searched, so "/v1.2/data" gives "2/data", which finds no type.
		// Unknown or missing extensions yield application/octet-stream.
		File file = getFileForUri(uri);
		if (file != null) {
			final int dotIndex = file.getName().lastIndexOf('.');
			if (dotIndex >= 0)
				extension = file.getName().substring(dotIndex + 1);
		} else {
			String path = uri.getPath();
			final int dotIndex = path.lastIndexOf('.');
			if (dotIndex >= 0)
				extension = path.substring(dotIndex + 1);
		}
		if (extension != null) {
			final MimeTypeMap mime = MimeTypeMap.getSingleton();
			String type = mime.getMimeTypeFromExtension(extension);
			if (type != null)
				return type;
		}
		return "application/octet-stream";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] cols;
		Object[] values;
		int i = 0;

		File file = getFileForUri(uri);
		if (file == null)
			return super.query(uri, projection, selection, selectionArgs, sortOrder);

		if (projection == null)
			projection = defaultProjection;

		cols = new String[projection.length];
		values = new Object[projection.length];
		// Only name and size are filled, in the requested order, and other names are dropped:
		// {SIZE, "_data", DISPLAY_NAME} yields {SIZE, DISPLAY_NAME}, and the arrays are trimmed to
		// the count i below.
		for (String col : projection) {
			if (OpenableColumns.DISPLAY_NAME.equals(col)) {
				cols[i] = OpenableColumns.DISPLAY_NAME;
				values[i++] = file.getName();
			} else if (OpenableColumns.SIZE.equals(col)) {
				cols[i] = OpenableColumns.SIZE;
				values[i++] = file.length();
			}
		}

		String[] cols2 = new String[i];
		System.arraycopy(cols, 0, cols2, 0, i);
		Object[] values2 = new Object[i];
		System.arraycopy(values, 0, values2, 0, i);

		MatrixCursor cursor = new MatrixCursor(cols2, 1);
		cursor.addRow(values2);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		super.insert(uri, values);
		throw new NullPointerException();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	public final File getFileForUri(Uri uri) {
		return fileByUri.get(uri);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = getFileForUri(uri);
		if (file == null)
			return super.openFile(uri, mode);

		final int fileMode;
		// Every write mode creates a missing file; "w" and "wt" truncate, "wa" appends and "rw"
		// keeps existing content. Any other mode throws.
		if ("r".equals(mode))
			fileMode = ParcelFileDescriptor.MODE_READ_ONLY;
		else if ("w".equals(mode) || "wt".equals(mode))
			fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY
				| ParcelFileDescriptor.MODE_CREATE
				| ParcelFileDescriptor.MODE_TRUNCATE;
		else if ("wa".equals(mode))
			fileMode = ParcelFileDescriptor.MODE_WRITE_ONLY
				| ParcelFileDescriptor.MODE_CREATE
				| ParcelFileDescriptor.MODE_APPEND;
		else if ("rw".equals(mode))
			fileMode = ParcelFileDescriptor.MODE_READ_WRITE
				| ParcelFileDescriptor.MODE_CREATE;
		else if ("rwt".equals(mode))
			fileMode = ParcelFileDescriptor.MODE_READ_WRITE
				| ParcelFileDescriptor.MODE_CREATE
				| ParcelFileDescriptor.MODE_TRUNCATE;
		else
			throw new IllegalArgumentException(StringUtils.concat("Invalid mode: ", mode));

		return ParcelFileDescriptor.open(file, fileMode);
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
		// Startup fails with SecurityException if the manifest entry is exported or does not allow
		// URI permission grants.
		if (info.exported)
			throw new SecurityException("Provider must not be exported");
		if (!info.grantUriPermissions)
			throw new SecurityException("Provider must grant uri permissions");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		super.update(uri, values, selection, selectionArgs);
		throw new NullPointerException();
	}

	/**
	 * getUriForPath only ever adds to this map. It is static and shared by every provider
	 * instance, and synchronized, since the provider reads it on binder threads.
	 */
	public static Map<Uri, File> fileByUri = Collections.synchronizedMap(new HashMap<Uri, File>());
}
