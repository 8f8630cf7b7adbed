// Stands in for Google Mobile Ads' RewardedVideoAd (the library's is an interface; this is its one
// implementation here). No ads are served here: nothing is ever loaded, and every load ends, on the main thread,
// with no fill (error 3).
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
	private RewardedVideoAdListener listener;

	public RewardedVideoAd(Context context) {
	}

	public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		this.listener = listener;
	}

	public RewardedVideoAdListener getRewardedVideoAdListener() {
		return listener;
	}

	public boolean isLoaded() {
		return false;
	}

	public void loadAd(String adUnitId, AdRequest request) {
		new Handler(Looper.getMainLooper()).post(() -> {
			if (listener != null)
				listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		});
	}

	// Shows the loaded video: none is ever loaded.
	public void show() {
	}
}
