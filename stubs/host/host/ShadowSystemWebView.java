/*
 * The host's web engine (what the system WebView does on a phone and Robolectric's does not): a web view takes the
 * frame its parent lays it out in, and loaded data finishes loading, so the view's client hears the page start and
 * finish (about:blank when no base URL is given). No JavaScript runs here: answer(web, value) plays the page's
 * answer to the last script the view evaluated.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowSystemWebView extends ShadowWebView
{
	@RealObject
	private WebView web;

	@ForType(View.class)
	interface ViewFrame
	{
		@Direct
		boolean setFrame(int left, int top, int right, int bottom);
	}

	@Implementation
	protected boolean setFrame(int left, int top, int right, int bottom)
	{
		return reflector(ViewFrame.class, web).setFrame(left, top, right, bottom);
	}

	@Implementation
	@Override
	protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl)
	{
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
		final String url = baseUrl != null ? baseUrl : "about:blank";
		final WebViewClient client = getWebViewClient();
		new Handler(Looper.getMainLooper()).post(() -> {
			client.onPageStarted(web, url, null);
			client.onPageFinished(web, url);
		});
	}

	/** The page's answer to the script the view evaluated last. */
	public static void answer(WebView web, String value)
	{
		((ShadowWebView) Shadow.extract(web)).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
	}
}
