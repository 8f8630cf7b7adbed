package app.capture.listeners;

import android.webkit.ValueCallback;

import com.e1c.mobile.UIWeb;

/**
 * Hands the result of UIWeb.runJSScript's evaluateJavascript to native code, unless the view
 * has been detached from its native peer in the meantime.
 */
public class JsEvaluationCallback implements ValueCallback<String> {

	public final UIWeb web;

	public JsEvaluationCallback(UIWeb web) {
		this.web = web;
	}

	@Override
	public void onReceiveValue(String value) {
		// Read once so the check and the call see the same pointer; 0 means detached.
		long ptr = web.nativePtr;
		if (ptr != 0)
			UIWeb.NativeOnJSResult(ptr, value);
	}
}
