/*
 * Static mail helpers: one writes attachment bytes into an attachments folder under the exchange
 * directory and returns the file path, and the other builds a send intent with recipients,
 * subject, body and those files as content URIs, then passes it to App.startIntent.
 */
package com.e1c.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.text.Html;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class MailToolsImpl
{
	@Keep
	static public String createFileFromBinaryData(byte[] binaryData, String name, String MIMEType) {
		String path = Utils.getExchangeDirectory() + "/attachments/";
		File dir = new File(path);
		dir.mkdirs();

		try {
			if (name == null || name.isEmpty()) {
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String ext = mime.getExtensionFromMimeType(MIMEType);
				// Data with no name is named with the current time in milliseconds, plus the
				// extension mapped from the MIME type when one exists: for "application/pdf" that
				// gives "<millis>.pdf".
				name = "" + new Date().getTime();
				if (ext != null && !ext.isEmpty())
					name += "." + ext;
			}
			path += name;
			File binaryFile = new File(path);
			// Names that resolve outside the attachments folder, such as "../x", return null.
			if (!binaryFile.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
				return null;
			// An existing file is overwritten, since FileOutputStream truncates it.
			if (binaryFile.exists() || binaryFile.createNewFile()) {
				FileOutputStream outputStream = new FileOutputStream(binaryFile);
				try {
					outputStream.write(binaryData);
				} finally {
					outputStream.close();
				}
				return binaryFile.getAbsolutePath();
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Keep
	static public void sendEmail(String[] to, String[] cc, String[] bcc, String subject,
								 String plain, String html, String[] paths)
	{
		Intent it;
		// Any paths switch the intent to ACTION_SEND_MULTIPLE, even when none are readable; null
		// or unreadable paths are skipped.
		if (paths.length > 0) {
			it = new Intent(Intent.ACTION_SEND_MULTIPLE);

			ArrayList<Uri> files = new ArrayList<Uri>();
			for (String path:paths) {
				if (path != null) {
					File file = new File(path);
					if (file.exists() && file.canRead())
						files.add(ExFileProvider.getUriForPath(App.sActivity, file.getAbsolutePath()));
				}
			}
			it.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		}
		else
			it = new Intent(Intent.ACTION_SEND);

		it.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// From Android M, a mailto selector limits the choice to mail apps; earlier versions use
		// the message/rfc822 type instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			it.setSelector(emailIntent);
		} else {
			it.setType("message/rfc822");
		}

		it.putExtra(Intent.EXTRA_EMAIL, to);
		it.putExtra(Intent.EXTRA_CC, cc);
		it.putExtra(Intent.EXTRA_BCC, bcc);

		it.putExtra(Intent.EXTRA_SUBJECT, subject);

		// Plain text is used when present; an empty plain body falls back to the HTML converted to
		// text, and empty text adds no EXTRA_TEXT.
		CharSequence text = plain.isEmpty() ? Html.fromHtml(html) : plain;
		if (text.length() > 0)
			it.putExtra(Intent.EXTRA_TEXT, text);

		if (html != null && html.length() > 0)
			it.putExtra(Intent.EXTRA_HTML_TEXT, html);

		App.startIntent(it, true, 0);
	}
}
