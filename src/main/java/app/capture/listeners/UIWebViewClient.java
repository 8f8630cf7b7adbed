/*
 * Forwards each page load of a UIWeb: the start goes straight to native code with the web's
 * nativePtr and the URL, while the end goes through UIWeb.onPageLoadFinished.
 */
package app.capture.listeners;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.e1c.mobile.UIWeb;

/**
 * Reports page loads of a UIWeb to native code.
 */
public class UIWebViewClient extends WebViewClient {

	public final UIWeb web;

	public UIWebViewClient(UIWeb web) {
		this.web = web;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		UIWeb.NativeOnLoadStarting(web.nativePtr, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		web.onPageLoadFinished(url);
	}
}
