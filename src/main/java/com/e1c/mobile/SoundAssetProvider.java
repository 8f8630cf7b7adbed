/*
 * A content provider that serves sound files from the app's assets for reading. Every operation
 * except openAssetFile is an empty stub.
 */
package com.e1c.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import shared.text.format.helper.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class SoundAssetProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		// Only read mode is accepted, compared without regard to case.
		if (mode == null || (mode.compareToIgnoreCase("r") != 0))
			throw new FileNotFoundException(StringUtils.concat("Invalid mode: ", mode));
		List<String> seg = uri.getPathSegments();
		// The path must have exactly two segments, and the first must be sounds or platform_sounds
		// in any case.
		if (seg == null || seg.size() != 2 || (seg.get(0).compareToIgnoreCase("sounds") != 0 && seg.get(0).compareToIgnoreCase("platform_sounds") != 0))
			throw new FileNotFoundException("Invalid Uri: " + uri);
		String fileName = seg.get(0) + "/" + seg.get(1);
		// A name without a dot gets .mp3 added, so sounds/beep opens the asset sounds/beep.mp3,
		// while sounds/beep.wav is used as it is.
		if (seg.get(1).indexOf('.') < 0) {
			fileName = StringUtils.concat(fileName, ".mp3");
		}

		try {
			return getContext().getAssets().openFd(fileName);
		} catch (IOException e) {
			// Any asset error comes back as FileNotFoundException, the only checked exception this
			// method declares.
			throw new FileNotFoundException(StringUtils.concat("Cannot open asset: ", fileName));
		}
	}
}
