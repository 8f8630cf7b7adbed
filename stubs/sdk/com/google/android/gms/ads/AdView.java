// Stands in for Google Mobile Ads' AdView (obfuscated members): an empty view. No ads are served here: every
// load (b) ends, on the main thread, with no fill (error 3) unless the view was destroyed (a) first.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import e.c.b.a.a.a_2;
import e.c.b.a.a.c_2;
import e.c.b.a.a.d_2;
import e.c.b.a.j.a.g20;

public class AdView extends ViewGroup {
	public final g20 b = new g20();
	private String adUnitId;
	private a_2 listener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(d_2 size) {
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(a_2 listener) {
		this.listener = listener;
	}

	public void b(c_2 request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null)
				listener.b(c_2.ERROR_CODE_NO_FILL);
		});
	}

	public void a() {
		listener = null;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	}
}
