// Stands in for android.support.v4.content.FileProvider (support-core-utils), the base class of
// ExFileProvider. It serves files under the roots named by the provider's
// android.support.FILE_PROVIDER_PATHS meta-data xml as content://<authority>/<root name>/<path>.
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class FileProvider extends ContentProvider {
	private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
	private static final String META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS";

	protected PathStrategy mStrategy;

	public interface PathStrategy {
		Uri getUriForFile(File file);

		File getFileForUri(Uri uri);
	}

	/** Maps each configured root name to its canonical directory. */
	static class SimplePathStrategy implements PathStrategy {
		private final String mAuthority;
		private final HashMap<String, File> mRoots = new HashMap<>();

		SimplePathStrategy(String authority) {
			mAuthority = authority;
		}

		void addRoot(String name, File root) {
			try {
				mRoots.put(name, root.getCanonicalFile());
			} catch (IOException e) {
				throw new IllegalArgumentException("Failed to resolve canonical path for " + root, e);
			}
		}

		@Override
		public Uri getUriForFile(File file) {
			String path;
			try {
				path = file.getCanonicalPath();
			} catch (IOException e) {
				throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
			}
			// The root with the longest matching path wins.
			Map.Entry<String, File> mostSpecific = null;
			for (Map.Entry<String, File> root : mRoots.entrySet()) {
				String rootPath = root.getValue().getPath();
				if (belongsToRoot(path, rootPath) && (mostSpecific == null
					|| rootPath.length() > mostSpecific.getValue().getPath().length()))
					mostSpecific = root;
			}
			if (mostSpecific == null)
				throw new IllegalArgumentException("Failed to find configured root that contains " + path);
			String rootPath = mostSpecific.getValue().getPath();
			path = path.substring(rootPath.endsWith("/") ? rootPath.length() : rootPath.length() + 1);
			path = Uri.encode(mostSpecific.getKey()) + '/' + Uri.encode(path, "/");
			return new Uri.Builder().scheme("content").authority(mAuthority).encodedPath(path).build();
		}

		@Override
		public File getFileForUri(Uri uri) {
			String path = uri.getEncodedPath();
			int splitIndex = path.indexOf('/', 1);
			if (splitIndex < 0)
				throw new IllegalArgumentException("Unable to find configured root for " + uri);
			String tag = Uri.decode(path.substring(1, splitIndex));
			path = Uri.decode(path.substring(splitIndex + 1));
			File root = mRoots.get(tag);
			if (root == null)
				throw new IllegalArgumentException("Unable to find configured root for " + uri);
			File file = new File(root, path);
			try {
				file = file.getCanonicalFile();
			} catch (IOException e) {
				throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
			}
			if (!belongsToRoot(file.getPath(), root.getPath()))
				throw new SecurityException("Resolved path jumped beyond configured root");
			return file;
		}

		private static boolean belongsToRoot(String path, String rootPath) {
			return path.equals(rootPath) || path.startsWith(rootPath.endsWith("/") ? rootPath : rootPath + '/');
		}
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		super.attachInfo(context, info);
		// The provider is not checked for being unexported or for granting uri permissions in this
		// stub, unlike the support library, which throws a SecurityException if either check
		// fails.
		mStrategy = getPathStrategy(context, info.authority.split(";")[0]);
	}

	protected static PathStrategy getPathStrategy(Context context, String authority) {
		try {
			// The meta-data xml is parsed again on every call in this stub, unlike the support
			// library, which caches one strategy per authority.
			return parsePathStrategy(context, authority);
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to parse " + META_DATA_FILE_PROVIDER_PATHS + " meta-data", e);
		}
	}

	/** Reads the <paths> xml: each child tag names a base directory, "path" a folder below it. */
	private static PathStrategy parsePathStrategy(Context context, String authority) throws Exception {
		SimplePathStrategy strategy = new SimplePathStrategy(authority);
		ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA);
		if (info == null)
			throw new IllegalArgumentException("Couldn't find meta-data for provider with authority " + authority);
		XmlResourceParser in = info.loadXmlMetaData(context.getPackageManager(), META_DATA_FILE_PROVIDER_PATHS);
		if (in == null)
			throw new IllegalArgumentException("Missing " + META_DATA_FILE_PROVIDER_PATHS + " meta-data");

		int type;
		while ((type = in.next()) != XmlPullParser.END_DOCUMENT) {
			if (type != XmlPullParser.START_TAG)
				continue;
			String tag = in.getName();
			String name = in.getAttributeValue(null, "name");
			String path = in.getAttributeValue(null, "path");

			File target = null;
			if ("root-path".equals(tag)) {
				target = new File("/");
			} else if ("files-path".equals(tag)) {
				target = context.getFilesDir();
			} else if ("cache-path".equals(tag)) {
				target = context.getCacheDir();
			} else if ("external-path".equals(tag)) {
				target = Environment.getExternalStorageDirectory();
			} else if ("external-files-path".equals(tag)) {
				File[] dirs = context.getExternalFilesDirs(null);
				if (dirs.length > 0)
					target = dirs[0];
			}
			if (target != null)
				strategy.addRoot(name, TextUtils.isEmpty(path) ? target : new File(target, path));
		}
		return strategy;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = mStrategy.getFileForUri(uri);
		// The projection is ignored in this stub, so both columns always come back, unlike the
		// support library, which returns only the requested columns it knows.
		MatrixCursor cursor = new MatrixCursor(COLUMNS, 1);
		cursor.addRow(new Object[] {file.getName(), file.length()});
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No external inserts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No external updates");
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(mStrategy.getFileForUri(uri), ParcelFileDescriptor.parseMode(mode));
	}
}
