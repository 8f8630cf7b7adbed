/*
 * Wraps one content-resolver query over a URI so its rows can be statted and listed. open runs the
 * query and caches the MediaStore column indexes, using -1 for any column the result lacks.
 * getFirst and then getNext move the shared cursor, store the row's id and return a child URI
 * string. The size, date and data getters read whichever row the cursor is on, and getThumbnail
 * uses the id set by that walk. close releases the cursor, after which the getters return 0 or
 * null.
 */
package com.e1c.mobile;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Keep;

import java.io.IOException;
import java.io.InputStream;

public class ContentFileStat {
	/**
	 * The string passed to open, kept unchanged.
	 */
	public String path;
	/**
	 * Null until open succeeds and again after close; every getter checks it before reading.
	 */
	public Cursor cursor;
	public Uri uri;
	/**
	 * Row id read by getFirst or getNext; it stays 0 until one of them reads a row, and
	 * getThumbnail hands it to the media store.
	 */
	public long id;
	/**
	 * Column indexes cached by open; -1 marks a column missing from the query result, and each
	 * getter then returns its default instead of reading.
	 */
	public int idColumn;
	public int displayNameColumn;
	public int dataColumn;
	public int sizeColumn;
	public int dateAddedColumn;
	public int dateModifiedColumn;

	@Keep
	public Bitmap getThumbnail() {
		// The MIME type of the opened URI chooses the video or the image path; a null type takes
		// the image path.
		final ContentResolver resolver = App.sActivity.getContentResolver();
		final String mime = resolver.getType(uri);
		final boolean isVideo = mime != null && mime.startsWith("video/");
		Bitmap bitmap = null;
		if (isVideo) {
			bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
			if (bitmap == null) {
				// Falls back to building the frame from the row's file when the media store keeps no
				// video thumbnail.
				bitmap = ThumbnailUtils.createVideoThumbnail(getData(), MediaStore.Images.Thumbnails.MINI_KIND);
			}
		}
		else {
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, id, MediaStore.Images.Thumbnails.MINI_KIND, null);
			if (bitmap == null) {
				// No stored thumbnail: decode the image itself
				bitmap = getBitmapThumbnail(resolver, uri);
			}
		}
		return bitmap;
	}

	// Decodes the image with a reduced sample size and scales it to fit into THUMBNAIL_SIZE x THUMBNAIL_SIZE
	private static Bitmap getBitmapThumbnail(ContentResolver resolver, final Uri uri) {
		final int THUMBNAIL_SIZE = 320;
		InputStream input = null;
		try
		{
			final BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
			// The first pass reads only the dimensions, so no pixel memory is allocated for a
			// possibly large image.
			onlyBoundsOptions.inSampleSize = 1;
			onlyBoundsOptions.inJustDecodeBounds = true;
			input = resolver.openInputStream(uri);
			BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
			input.close();

			// The ratio is the smaller whole-number division of width and height by 320: a
			// 1600x1200 image gives min(5, 3) = 3. A failed bounds read gives -1.
			final int sizeRatio = (onlyBoundsOptions.mCancel || onlyBoundsOptions.outWidth == -1 || onlyBoundsOptions.outHeight == -1) ? -1
					: Math.min(onlyBoundsOptions.outWidth / THUMBNAIL_SIZE, onlyBoundsOptions.outHeight / THUMBNAIL_SIZE);
			// Rounds the ratio down to an even number, so 3 becomes 2 and 1600x1200 decodes at
			// 800x600; a ratio of -1 gives 0.
			final int bitmapSampleSize = (sizeRatio / 2) * 2;

			final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inSampleSize = bitmapSampleSize;
			bitmapOptions.inJustDecodeBounds = false;
			bitmapOptions.inDither = false;
			bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

			// The bounds pass consumed the stream, so it is reopened for the real decode.
			input = resolver.openInputStream(uri);
			Bitmap b = null;
			// Below 2 the image is decoded at full size, which also covers the failed-bounds case.
			if (sizeRatio >= 2) {
				b = BitmapFactory.decodeStream(input, null, bitmapOptions);
			}
			else {
				b = BitmapFactory.decodeStream(input);
			}
			input.close();
			if (b == null) {
				return null;
			}


			final float width = b.getWidth();
			final float height = b.getHeight();
	        // Scales so the longer side fits 320: 800x600 gives factor 0.4 and 320x240, while a
	        // 200x100 image gives factor 1.6 and is enlarged to 320x160.
	        final float factor = Math.min(THUMBNAIL_SIZE / width, THUMBNAIL_SIZE / height);
			return Bitmap.createScaledBitmap(b, Math.round(width * factor), Math.round(height * factor), true);

		} catch (Throwable e) {
		} finally {
			// Any Throwable, out-of-memory included, ends in null; the stream is closed here again
			// whether or not the body already closed it.
			if (null != input) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}

	@Keep
	public static ContentFileStat open(String name) {
		// No projection is passed, so the provider returns all its columns and the index lookups
		// below can find them.
		Uri uri = Uri.parse(name);
		try {
			Cursor cursor = App.sActivity.getContentResolver().query(uri, null, null, null, null);
			// Null when the provider cannot resolve the URI; exceptions from the query are
			// swallowed and also give null.
			if(cursor == null) {
				return null;
			}
			ContentFileStat cfs = new ContentFileStat();
			cfs.path = name;
			cfs.uri = uri;
			cfs.cursor = cursor;
			cfs.idColumn = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
			cfs.displayNameColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
			cfs.dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
			cfs.sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
			cfs.dateAddedColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
			cfs.dateModifiedColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
			return cfs;
		} catch (Exception e) {
		}
		return null;
	}

	@Keep
	public void close() {
		if(cursor != null) {
			cursor.close();
			cursor = null;
		}
	}

	@Keep
	public long getCreatedDate() {
		// Raw DATE_ADDED value, which MediaStore keeps in seconds since the epoch; 0 when the
		// column is absent or the cursor is closed.
		if(cursor != null && dateAddedColumn != -1)
			return cursor.getLong(dateAddedColumn);
		return 0;
	}

	@Keep
	public String getData() {
		if(cursor == null || (dataColumn == -1 && displayNameColumn == -1))
			return null;
		// Prefers the file path column and falls back to the display name when the provider has no
		// DATA column.
		int columnIndex = dataColumn != -1 ? dataColumn : displayNameColumn;
		return cursor.getString(columnIndex);
	}

	@Keep
	public String getFirst() {
		Uri next = null;
		if(cursor != null) {
			// An empty result closes the cursor and returns the URI with a "." segment appended;
			// after that getNext and the other getters see a null cursor and return null or 0.
			if(cursor.getCount() <= 0) {
				close();
				next = Uri.withAppendedPath(uri, ".");
			}
			else {
				if(!cursor.moveToFirst()) {
					return null;
				}
				if(idColumn == -1)
					return null;
				id = cursor.getLong(idColumn);
				String idString = Long.toString(id);
				String uriEnd = uri.getLastPathSegment();
				// A URI that already ends in the row's id names that single row, so there is no
				// child to return; otherwise a row with id 42 yields the URI followed by /42.
				if(uriEnd == null || uriEnd.compareTo(idString) == 0)
					return null;
				next = Uri.withAppendedPath(uri, idString);
			}
		}
		return next != null ? next.toString() : null;
	}

	@Keep
	public long getModifiedDate() {
		if(cursor != null && dateModifiedColumn != -1)
			return cursor.getLong(dateModifiedColumn);
		return 0;
	}

	@Keep
	public String getNext() {
		Uri next = null;
		if(cursor != null) {
			// Advances from the row getFirst positioned; returns null once the rows run out,
			// leaving id at the last row's value.
			if(!cursor.moveToNext())
				return null;
			if(idColumn == -1)
				return null;
			id = cursor.getLong(idColumn);
			String idString = Long.toString(id);
			String uriEnd = uri.getLastPathSegment();
			if(uriEnd == null || uriEnd.compareTo(idString) == 0)
				return null;
			next = Uri.withAppendedPath(uri, idString);
		}
		return next != null ? next.toString() : null;
	}

	@Keep
	public long getSize() {
		// Byte count from the SIZE column of the current row, or 0 under the same conditions as
		// the dates.
		return cursor != null && sizeColumn != -1 ? cursor.getLong(sizeColumn) : 0;
	}

}
