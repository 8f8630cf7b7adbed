/*
 * Exercises the Java side of file access under Robolectric: native-handle file streams, media and
 * provider content URIs, the file-sharing and sound-asset providers, download completion reports
 * and PDF writing. Each test starts the host with Host.start() and sets up files or device state
 * through Device and the stream shadows. It then drives the code under test and checks both the
 * data produced and the native calls the engine log records by name. Within a test the order of
 * steps matters, because later assertions read files written or handles closed earlier.
 */
package com.e1c.mobile;

import static com.e1c.mobile.CoreAppTest.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import engine.EngineLog;
import engine.Host;
import engine.ShadowNativeFileInputStream;
import engine.ShadowNativeFileOutputStream;

import host.Device;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Bitmap compress and decode produce real PNG bytes and real pixels,
 * which the picture test reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoreFilesTest
{
	@Test
	public void picturesGoThroughTheEnginesFileStreams() throws Exception
	{
		App app = Host.start();
		Bitmap picture = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		File file = new File(app.getCacheDir(), "picture.png");
		// The stream wraps a handle from the shadowed native open, so the PNG bytes are written
		// through the engine's stream rather than through java.io.
		NativeFileOutputStream out = new NativeFileOutputStream(ShadowNativeFileOutputStream.create(file.getPath()));
		assertTrue(picture.compress(Bitmap.CompressFormat.PNG, 100, out));
		out.close();
		// The second close must do nothing: the assertion below requires exactly one NativeClose
		// call for the two closes.
		out.close();
		assertEquals(1, EngineLog.calls("NativeFileOutputStream.NativeClose").size());

		NativeFileInputStream in = new NativeFileInputStream(ShadowNativeFileInputStream.open(file.getPath()));
		// Decoding reads through the native input stream; checking pixel (3, 2), the bottom-right
		// corner, shows that the whole 4x3 image arrived.
		Bitmap read = Utils.createBitmap(in);
		assertEquals(Arrays.asList(4, 3, Color.BLUE), Arrays.asList(read.getWidth(), read.getHeight(), read.getPixel(3, 2)));
		in.close();
		// After close the stream's nativeHandle reads 0.
		assertEquals(0, in.nativeHandle);

		// the stream's own reads, to the end and back to a mark
		in = new NativeFileInputStream(ShadowNativeFileInputStream.open(file.getPath()));
		// 0x89 is the first byte of the PNG signature, which is followed by the ASCII letters PNG
		// that the next read checks.
		assertEquals(0x89, in.read());
		in.mark(10);
		byte[] b = new byte[4];
		// Reads into offset 1 of a 4-byte buffer, and all 3 requested bytes must come back in one
		// call.
		assertEquals(3, in.read(b, 1, 3));
		assertEquals("PNG", new String(b, 1, 3, StandardCharsets.US_ASCII));
		// reset returns to the mark at position 1, so skip(1000) is capped at the end of the file.
		// For a file of N bytes it returns N - 1, not 1000.
		in.reset();
		assertEquals(file.length() - 1, in.skip(1000));
		// At the end of the file, both the single-byte read and the array read return -1.
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(b));
		in.close();
	}

	@Test
	public void mediaIsBrowsedThroughItsContentUris() throws Exception
	{
		App app = Host.start();
		File folder = new File(app.getFilesDir(), "media");
		folder.mkdirs();
		Bitmap picture = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		try (OutputStream out = Files.newOutputStream(new File(folder, "a.png").toPath()))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Files.write(new File(folder, "b.txt").toPath(), "notes".getBytes());
		// Device.media registers the folder's files with the media store; the assertions below
		// rely on a.png getting id 1 and b.txt getting id 2.
		Device.media(folder.getPath());

		// Opening the library path walks its rows: getFirst and getNext return child URIs made of
		// the path plus the row id, then null once the rows run out.
		ContentFileStat all = ContentFileStat.open(Utils.sImageLibPath);
		assertEquals(Utils.sImageLibPath + "/1", all.getFirst());
		assertEquals(Utils.sImageLibPath + "/2", all.getNext());
		assertNull(all.getNext());
		all.close();

		ContentFileStat one = ContentFileStat.open(Utils.sImageLibPath + "/2");
		// A path ending in an id opens that single row, so it has no children and getFirst is
		// null. getData, getSize and getModifiedDate still describe the row, and the date is in
		// seconds, hence lastModified / 1000.
		assertNull(one.getFirst());
		assertEquals(Arrays.asList(new File(folder, "b.txt").getPath(), 5L, new File(folder, "b.txt").lastModified() / 1000),
			Arrays.asList(one.getData(), one.getSize(), one.getModifiedDate()));
		ContentFileStat image = ContentFileStat.open(Utils.sImageLibPath + "/1");
		image.getFirst();
		Bitmap thumbnail = image.getThumbnail();
		// The thumbnail keeps the 2:1 aspect ratio of the 64x32 source within 0.01, whatever size
		// it is scaled to.
		assertEquals(2.0, thumbnail.getWidth() / (double) thumbnail.getHeight(), 0.01);

		// A URI that no provider answers yields null rather than an empty listing.
		assertNull(ContentFileStat.open("content://nothing.here/files"));
	}

	@Test
	public void mediaDocumentsOfEachKindResolveToTheirFiles() throws Exception
	{
		App app = Host.start();
		File folder = new File(app.getFilesDir(), "media");
		folder.mkdirs();
		for (String name : new String[] {"a.jpg", "b.mp4", "c.mp3"})
			Files.write(new File(folder, name).toPath(), name.getBytes());
		Device.media(folder.getPath());
		// Document ids take the form kind%3Aid, where the encoded colon separates the media kind
		// from the row id; ids 1 to 3 follow the order of the loop above.
		String documents = "content://com.android.providers.media.documents/document/";
		assertEquals(Arrays.asList(new File(folder, "a.jpg").getPath(), new File(folder, "c.mp3").getPath()),
			Arrays.asList(Utils.getContentPath(documents + "image%3A1"), Utils.getContentPath(documents + "audio%3A3")));
		// removeContent deletes the file on disk as well, as the next assertion checks.
		assertTrue(Utils.removeContent(documents + "video%3A2"));
		assertTrue(!new File(folder, "b.mp4").exists());
	}

	@Test
	public void aProviderRowWithoutASizeHasSizeZero()
	{
		Host.start();
		// insert takes alternating column names and values and returns the string that getFirst
		// later yields; no size column is given.
		String part = host.PimProvider.insert("content://mms/part", new String[] {"mid", "1", "ct", "image/png", "_data", "/sdcard/p.png"});
		ContentFileStat parts = ContentFileStat.open("content://mms/part");
		assertEquals(part, parts.getFirst());
		// A row with no size column reads as size 0 rather than failing.
		assertEquals(Arrays.asList("/sdcard/p.png", 0L), Arrays.asList(parts.getData(), parts.getSize()));
	}

	@Test
	public void filesAreSharedAsContentUrisOfTheFileProvider() throws Exception
	{
		App app = Host.start();
		ContentResolver resolver = app.getContentResolver();
		File data = new File(app.getFilesDir(), "docs/a b.txt");
		data.getParentFile().mkdirs();
		Files.write(data.toPath(), "shared".getBytes());
		// A path under the files folder maps to the provider's files root, with the space
		// percent-encoded as %20.
		Uri uri = Utils.createUri(data.getPath());
		assertEquals("content://com.kl1c.mobil.sklad.fileprovider/files/docs/a%20b.txt", uri.toString());
		// The MIME type comes from the .txt extension.
		assertEquals("text/plain", resolver.getType(uri));
		try (Cursor c = resolver.query(uri, null, null, null, null))
		{
			c.moveToFirst();
			// The query's first two columns are the display name and the byte length, which is 6
			// for the word shared.
			assertEquals(Arrays.asList("a b.txt", 6L), Arrays.asList(c.getString(0), c.getLong(1)));
		}
		// Mode wa appends: the existing 6 bytes stay and the new text follows them.
		try (OutputStream out = resolver.openOutputStream(uri, "wa"))
		{
			out.write(" more".getBytes());
		}
		assertEquals("shared more", new String(Files.readAllBytes(data.toPath())));
		// An unknown mode letter is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> resolver.openFileDescriptor(uri, "x"));
		// delete removes the file and reports a count of 1.
		assertEquals(1, resolver.delete(uri, null, null));

		assertEquals("content://com.kl1c.mobil.sklad.fileprovider/cache/c.bin",
			ExFileProvider.getUriForPath(app, "file://" + app.getCacheDir() + "/c.bin").toString());
		assertEquals("content://com.kl1c.mobil.sklad.fileprovider/docs/e.txt",
			ExFileProvider.getUriForPath(app, Utils.getExchangeDirectory() + "/e.txt").toString());
		// other folders through the provider's paths, if the file is there; other URIs stay as they are
		File card = new File(Environment.getExternalStorageDirectory(), "card.txt");
		Files.write(card.toPath(), "card".getBytes());
		// Per the comment above, a path outside the app's folders maps through the provider's
		// paths only if the file is there, hence the write first; the resolver then reads it back
		// through the provider.
		Uri cardUri = ExFileProvider.getUriForPath(app, card.getPath());
		assertEquals("content://com.kl1c.mobil.sklad.fileprovider/external/card.txt", cardUri.toString());
		try (InputStream in = resolver.openInputStream(cardUri))
		{
			assertEquals("card", new String(in.readAllBytes()));
		}
		// A file URI under no known root comes back unchanged, and a non-file URI comes back with
		// only its scheme lowercased.
		assertEquals("file:///nowhere/x.txt", ExFileProvider.getUriForPath(app, "file:///nowhere/x.txt").toString());
		assertEquals("http://example.org/A", ExFileProvider.getUriForPath(app, "HTTP://example.org/A").toString());
	}

	@Test
	public void soundAssetsAreServedByName() throws Exception
	{
		App app = Host.start();
		// Device.assets takes pairs of an asset path and its content.
		Device.assets(new String[] {"sounds/beep.mp3", "ID3 beep", "platform_sounds/ring.ogg", "OggS ring"});
		ContentResolver resolver = app.getContentResolver();
		String base = "content://com.kl1c.mobil.sklad.soundasset/";
		// The name sounds/beep, given without an extension, still finds sounds/beep.mp3, while
		// ring is asked for with its extension; both the sounds and platform_sounds folders are
		// served.
		for (String[] sound : new String[][] {{"sounds/beep", "ID3 beep"}, {"platform_sounds/ring.ogg", "OggS ring"}})
			try (AssetFileDescriptor fd = resolver.openAssetFileDescriptor(Uri.parse(base + sound[0]), "r");
				InputStream in = fd.createInputStream())
			{
				// The descriptor's length equals the asset's byte count, so a single read must
				// fill the buffer exactly.
				byte[] bytes = new byte[(int) fd.getLength()];
				assertEquals(bytes.length, in.read(bytes));
				assertEquals(sound[1], new String(bytes));
			}
		// Each case must throw FileNotFoundException: a write mode, a folder that is not served, a
		// missing sound, and a bare folder name. The URI part labels the failing case.
		for (String[] wrong : new String[][] {{"sounds/beep", "w"}, {"music/beep", "r"}, {"sounds/none", "r"}, {"sounds", "r"}})
			assertThrows(wrong[0], FileNotFoundException.class, () -> resolver.openAssetFileDescriptor(Uri.parse(base + wrong[0]), wrong[1]));
	}

	@Test
	public void downloadsArriveInTheirFilesAndEachIsReportedOnce() throws Exception
	{
		App app = Host.start();
		// Device.serve makes the text available at the returned URL.
		String url = Device.serve("downloaded text");
		File first = new File(app.getFilesDir(), "first.txt"), second = new File(app.getFilesDir(), "second.txt");
		// only http(s) can be downloaded: no id, nothing to wait for
		assertEquals(0, App.downloadFileWithUrl("ftp://127.0.0.1/x", first.getPath()));
		long a = App.downloadFileWithUrl(url, first.getPath());
		long b = App.downloadFileWithUrl(url, second.getPath());
		// Device.downloads reports that both downloads ran before the files are read.
		assertEquals(2, Device.downloads());
		assertEquals("downloaded text", new String(Files.readAllBytes(second.toPath())));
		assertEquals("downloaded text", new String(Files.readAllBytes(first.toPath())));
		// Completion is reported once per id, in the order the downloads were queued, and
		// afterwards no id is left in downloadIds.
		assertEquals(Arrays.asList(String.valueOf(a), String.valueOf(b)), calls("App.NativeDownloadTaskComplete"));
		assertTrue(App.downloadIds.isEmpty());
	}

	@Test
	public void aDownloadQueuedAfterTheAppClosedWithOnePendingIsReported() throws Exception
	{
		App app = Host.start();
		String url = Device.serve("downloaded text");
		// The first download is still pending when the app exits.
		App.downloadFileWithUrl(url, new File(app.getFilesDir(), "first.txt").getPath());
		App.exit();
		CoreAppTest.idle();
		App again = Device.launch(null);
		// After a fresh launch a second download is queued; its completion must still reach the
		// engine, and no ids may be left pending.
		long b = App.downloadFileWithUrl(url, new File(again.getFilesDir(), "second.txt").getPath());
		assertEquals(2, Device.downloads());
		assertTrue(calls("App.NativeDownloadTaskComplete").contains(String.valueOf(b)));
		assertTrue(App.downloadIds.isEmpty());
	}

	@Test
	public void aPdfIsWrittenWithItsPagesAndDrawing() throws Exception
	{
		App app = Host.start();
		File file = new File(app.getFilesDir(), "report.pdf");
		// A 200 by 100 document: each createPage starts a new page, and the GraphicsImpl it
		// returns draws on that page.
		PDFDoc pdf = PDFDoc.create(200, 100, file.getPath());
		GraphicsImpl page = pdf.createPage();
		page.setBrush(Color.RED);
		page.fillRect(0, 0, 50, 50);
		pdf.createPage();
		// close returns 0 on success and 1 when the file cannot be written, as the last case
		// shows.
		assertEquals(0, pdf.close());
		// the file is no longer held open
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());

		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF-1.4") && text.endsWith("%%EOF\n"));
		assertTrue(text.contains("/Count 2"));
		// Splitting on the MediaBox gives one more piece than there are matches, so a result of 2
		// means two 200x100 pages.
		assertEquals(2, text.split("/MediaBox \\[0 0 200 100\\]").length - 1);
		// the first page's image: red at the top left, white beyond
		int start = text.indexOf("stream\n", text.indexOf("/Subtype /Image")) + 7;
		ByteArrayOutputStream rgb = new ByteArrayOutputStream();
		// The image stream is zlib-compressed; inflating it gives raw RGB at 3 bytes per pixel,
		// 60000 bytes for 200x100.
		try (InputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(text.substring(start).getBytes(StandardCharsets.ISO_8859_1))))
		{
			rgb.write(in.readAllBytes());
		}
		byte[] pixels = rgb.toByteArray();
		assertEquals(200 * 100 * 3, pixels.length);
		assertArrayEquals(new byte[] {(byte) 255, 0, 0}, Arrays.copyOfRange(pixels, 0, 3));
		// Bytes 180 to 182 are pixel 60 of the first row, which lies beyond the 50-pixel red
		// square and so is white.
		assertArrayEquals(new byte[] {(byte) 255, (byte) 255, (byte) 255}, Arrays.copyOfRange(pixels, 3 * 60, 3 * 61));

		// a file that cannot be written
		PDFDoc lost = PDFDoc.create(10, 10, new File(app.getFilesDir(), "no/such/folder.pdf").getPath());
		lost.createPage();
		assertEquals(1, lost.close());
	}
}
