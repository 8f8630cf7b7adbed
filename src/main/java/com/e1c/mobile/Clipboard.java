package com.e1c.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.Keep;
import android.text.Html;

public class Clipboard
{
	/* -------------------------------------
	 * Fields.
	 * ------------------------------------- */

	public static ClipboardManager.OnPrimaryClipChangedListener primaryClipListener;

	/* -------------------------------------
	 * Native bridge.
	 * ------------------------------------- */

	public static native void NativeOnClipboardChange();

	/* -------------------------------------
	 * Functionality.
	 * ------------------------------------- */

	@Keep
	public static String getDate()
	{
		String res = null;
		ClipData clip = getClipForType("com.e1c.mobile/date");

		if (clip != null)
		{
			for (int i = 0; i < clip.getItemCount(); i++)
			{
				ClipData.Item item = clip.getItemAt(i);
				Uri uri = item.getUri();

				if (uri != null)
				{
					// Only the first item with a URI counts; its last path segment is the stored
					// value.
					res = uri.getLastPathSegment(); break;
				}
			}
		}

		return res;
	}

	@Keep
	public static String getHtml()
	{
		String res = null;
		ClipData clip = getClipForType("text/html");

		if (clip != null)
		{
			for (int i = 0; i < clip.getItemCount(); i++)
			{
				ClipData.Item item = clip.getItemAt(i);
				// Keeps scanning until some item carries HTML, so null means no item had any.
				res = item.getHtmlText();

				if (res != null)
					break;
			}
		}

		return res;
	}

	@Keep
	public static String getNumeric()
	{
		String res = null;
		ClipData clip = getClipForType("com.e1c.mobile/numeric");

		if (clip != null)
		{
			for (int i = 0; i < clip.getItemCount(); i++)
			{
				ClipData.Item item = clip.getItemAt(i);
				Uri uri = item.getUri();

				if (uri != null)
				{
					res = uri.getLastPathSegment(); break;
				}
			}
		}

		return res;
	}

	@Keep
	public static String getPlainText()
	{
		String res = null;
		ClipData clip = getClipForType("text/plain");

		if (clip != null)
		{
			for (int i = 0; i < clip.getItemCount(); i++)
			{
				CharSequence item = clip.getItemAt(i).getText();

				if (item != null)
				{
					res = item.toString();
					break;
				}
			}
		}

		// Fall back to the HTML content converted to plain text
		if (res == null)
		{
			String html = getHtml();

			if (html != null)
			{
				try
				{
					// Html.fromHtml drops the markup; a runtime failure during conversion yields
					// null.
					CharSequence sequence = Html.fromHtml(html);

					if (sequence != null)
						res = sequence.toString();
				}
				catch (RuntimeException e)
				{
					res = null;
				}
			}
		}

		return res;
	}

	@Keep
	public static String getRTF()
	{
		String res = null;
		ClipData clip = getClipForType("text/rtf");

		if (clip != null)
		{
			for (int i = 0; i < clip.getItemCount(); i++)
			{
				CharSequence item = clip.getItemAt(i).getText();

				if (item != null)
				{
					res = item.toString();
					break;
				}
			}
		}

		return res;
	}

	@Keep
	public static boolean hasType(int type)
	{
		boolean res = false; Activity activity;

		// NULL activity is acceptable
		if ((activity = App.sActivity) != null)
		{
			ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);

			if (clipboard != null && clipboard.hasPrimaryClip())
			{
				ClipDescription description = clipboard.getPrimaryClipDescription();
				String targetMime;

				switch (type)
				{
				case 0:
					// Plain text, or HTML convertible to plain text
					boolean text = description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);

					if (text)
					{
						return text;
					}

					// HTML counts as text here because getPlainText falls back to converting it.
					res = description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML);
					break;

				case 1:
					targetMime = "com.e1c.mobile/date";
					res = description.hasMimeType(targetMime);
					break;

				case 2:
					targetMime = "com.e1c.mobile/numeric";
					// Unknown type codes match no case and leave false.
					res = description.hasMimeType(targetMime);
				}
			}
		}

		return res;
	}

	@Keep
	public static void setClipboardListener(boolean set)
	{
		ClipboardManager clipboard = (ClipboardManager)App.sActivity.getSystemService(Context.CLIPBOARD_SERVICE);

		// Registers only when none exists and unregisters only when one does, so repeated calls
		// with the same flag do nothing.
		if (set && primaryClipListener == null)
		{
			primaryClipListener = new ClipboardManager.OnPrimaryClipChangedListener()
			{
				@Override
				public void onPrimaryClipChanged()
				{
					NativeOnClipboardChange();
				}
			};

			clipboard.addPrimaryClipChangedListener(primaryClipListener);
		}
		else if (!set && primaryClipListener != null)
		{
			clipboard.removePrimaryClipChangedListener(primaryClipListener);
			primaryClipListener = null;
		}
	}

	@Keep
	public static void setDate(String uri, String label)
	{
		setClipData(App.sActivity, "date", uri, label, "com.e1c.mobile/date", null);
	}

	@Keep
	public static void setHtmlText(String html, String label)
	{
		setClipData(App.sActivity, "html", null, label, "text/html", html);
	}

	@Keep
	public static void setNumeric(String uri, String label)
	{
		setClipData(App.sActivity, "numeric", uri, label, "com.e1c.mobile/numeric", null);
	}

	@Keep
	public static void setPlainText(String text)
	{
		// No MIME type is given, so the clip declares only text/plain and carries no URI.
		setClipData(App.sActivity, "text", null, text, null, null);
	}

	@Keep
	public static void setRTF(String label)
	{
		// The RTF content is stored as the item's text under text/rtf, which getRTF reads back
		// through getText.
		setClipData(App.sActivity, "text", null, label, "text/rtf", null);
	}

	/* -------------------------------------
	 * Helpers.
	 * ------------------------------------- */

	public static ClipData getClipForType(String type)
	{
		Activity activity = App.sActivity;

		if (activity != null)
		{
			ClipboardManager clipboard = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);

			if (clipboard != null && clipboard.hasPrimaryClip())
			{
				ClipDescription description = clipboard.getPrimaryClipDescription();

				if (description.hasMimeType(type))
				{
					// The whole clip is returned; callers pick the item themselves.
					return clipboard.getPrimaryClip();
				}
			}
		}

		return null;
	}

	public static void setClipData(Context context, String clipLabel, String mimeUri, String plainText, String mime, String htmlText)
	{
		if (context != null)
		{
			ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);

			if (clipboard != null)
			{
				ClipData.Item item;
				String[] types;

				if (mime != null)
				{
					// text/plain is always declared as well, so plain-text readers also accept
					// custom-typed clips.
					types = new String[] {mime, ClipDescription.MIMETYPE_TEXT_PLAIN};
				}
				else
				{
					types = new String[] {ClipDescription.MIMETYPE_TEXT_PLAIN};
				}

				// Only an HTML clip carries htmlText; the comparison ignores case.
				if (mime != null && ClipDescription.MIMETYPE_TEXT_HTML.compareToIgnoreCase(mime) == 0)
				{
					item = new ClipData.Item(plainText, htmlText, null, (mimeUri != null) ? Uri.parse("content://" + mime + "/" + mimeUri): null);
				}
				else
				{
					item = new ClipData.Item(plainText, null, (mimeUri != null) ? Uri.parse("content://" + mime + "/" + mimeUri): null);
				}

				ClipData clip = new ClipData(clipLabel, types, item);
				clipboard.setPrimaryClip(clip);
			}
		}
	}

}
