package app.capture.listeners;

import android.webkit.WebChromeClient;

import com.e1c.mobile.UIWeb;

/**
 * The UIWeb's chrome client: it keeps the default behaviour.
 */
public class UIWebChromeClient extends WebChromeClient {

	/**
	 * Holds its UIWeb; no WebChromeClient method is overridden here.
	 */
	public final UIWeb web;

	public UIWebChromeClient(UIWeb web) {
		this.web = web;
	}
}
