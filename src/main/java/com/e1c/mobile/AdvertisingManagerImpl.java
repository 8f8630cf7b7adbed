/*
 * Manages one interstitial (fullscreen) ad and one rewarded video ad for a native caller
 * identified by nativeHandle, reporting every status change and close back through the two native
 * methods. Status values in use are 0 idle, 1 loading, 2 loaded and, for the interstitial, 3 while
 * displayed. A show request displays the ad at once if it is loaded; otherwise it starts a load
 * and sets a pending flag, and the load callback then shows the ad. The interstitial object is
 * rebuilt lazily after its id changes, while the rewarded instance is created once and its
 * callbacks go to an AdvertisingListener holding this manager.
 */
package com.e1c.mobile;

import android.support.annotation.Keep;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import app.capture.listeners.AdvertisingListener;
import e.c.b.a.j.a.l5;

public class AdvertisingManagerImpl {
	/**
	 * Passed back unchanged on every native call so the native side can find its own object.
	 */
	public long nativeHandle;
	
	public String fullscreenBannerId;
	public InterstitialAd fullscreenBannerAd;
	/**
	 * Set when a show is asked for while a load is running; cleared once the ad is shown or the
	 * load fails.
	 */
	public boolean fullscreenShowPending;
	public int fullscreenStatus; // 0 - none, 1 - loading, 2 - loaded
	/**
	 * Starts true, so the first show or request builds fullscreenBannerAd, which stays null until
	 * then.
	 */
	public boolean fullscreenReloadNeeded;

	public String rewardedVideoId;
	public RewardedVideoAd rewardedVideoAd;
	public boolean rewardedShowPending;
	public int rewardedStatus;
	public l5 rewardedVideoCallback;

	@Keep
	public AdvertisingManagerImpl(long nativeHandle) {
		this.nativeHandle = nativeHandle;

		fullscreenBannerId = "";
		fullscreenShowPending = false;
		fullscreenStatus = 0;
		fullscreenReloadNeeded = true;

		rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(App.sActivity);
		rewardedVideoAd.setRewardedVideoAdListener(new AdvertisingListener(this));
		rewardedVideoCallback = null;
		rewardedVideoId = "";
		rewardedShowPending = false;
		rewardedStatus = 0;
	}

	public native void NativeOnAdUnitChangedStatus(long nativeHandle, String adUnit, int status);

	public native void NativeOnAdUnitClosed(long nativeHandle, String adUnit, int result, String msg);

	@Keep
	public void showFullscreenBanner() {
		// The ad object is rebuilt only when no load is running, so an in-flight load is never
		// replaced.
		if (fullscreenReloadNeeded && fullscreenStatus != 1) {
			loadFullscreenBanner();
			fullscreenReloadNeeded = false;
		}

		if (fullscreenBannerAd.isLoaded()) {
			fullscreenBannerAd.show();
			fullscreenShowPending = false;
		} else {
			requestNewFullscreenBanner();
			if (fullscreenStatus == 1) {
				fullscreenShowPending = true;
			}
		}
	}

	@Keep
	public void setFullscreenBannerId(String id) {
		this.fullscreenBannerId = id;
		fullscreenReloadNeeded = true;
	}

	@Keep
	public void requestNewFullscreenBanner() {
		if (fullscreenReloadNeeded && fullscreenStatus != 1) {
			loadFullscreenBanner();
			fullscreenReloadNeeded = false;
		}

		// Skipped while a load is already running, so repeated requests never start duplicate
		// loads.
		if (fullscreenStatus != 1) {
			if (Utils.hasDeveloperAsset(App.sActivity)) {
				AdRequest.Builder builder = new AdRequest.Builder();
				builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
				builder.addTestDevice(Utils.md5(Utils.getAndroidId(App.sActivity)).toUpperCase());
				fullscreenBannerAd.loadAd(builder.build());
			} else {
				fullscreenBannerAd.loadAd(new AdRequest.Builder().build());
			}
			// Loading is reported before the result arrives; the listener later moves the status
			// to 0 or 2.
			fullscreenStatus = 1;
			NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, fullscreenStatus);
		}
	}

	@Keep
	public void showRewardedVideo() {
		if (rewardedVideoAd.isLoaded()) {
			rewardedVideoAd.show();
			rewardedShowPending = false;
		} else {
			requestNewRewardedVideo();
			if (rewardedStatus == 1) {
				rewardedShowPending = true;
			}
		}
	}

	@Keep
	public void setRewardedVideoId(String id) {
		// No reload flag is needed here because the id is passed with each loadAd call.
		rewardedVideoId = id;
	}

	@Keep
	public void requestNewRewardedVideo() {
		if (rewardedStatus != 1) {
			String adId = rewardedVideoId;
			if (Utils.hasDeveloperAsset(App.sActivity)) {
				// With the developer asset present a fixed id is loaded, but the status report
				// below still uses the configured rewardedVideoId.
				adId = "ca-app-pub-3940256099942544/5224354917";
			}
			rewardedVideoAd.loadAd(adId, new AdRequest.Builder().build());
			rewardedStatus = 1;
			NativeOnAdUnitChangedStatus(nativeHandle, rewardedVideoId, rewardedStatus);
		}
	}
	
	/**
	 * Creates a new InterstitialAd for the current id and wires its callbacks to the shared status
	 * fields.
	 */
	public final void loadFullscreenBanner() {
		String adId = fullscreenBannerId;
		if (Utils.hasDeveloperAsset(App.sActivity)) {
			adId = "ca-app-pub-3940256099942544/1033173712";
		}
		fullscreenBannerAd = new InterstitialAd(App.sActivity);
		fullscreenBannerAd.setAdUnitId(adId);
		fullscreenBannerAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				fullscreenStatus = 0;
				NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, fullscreenStatus);
				NativeOnAdUnitClosed(nativeHandle, fullscreenBannerId, 0, "");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				fullscreenStatus = 0;
				NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, fullscreenStatus);
				if (fullscreenShowPending) {
					NativeOnAdUnitClosed(nativeHandle, fullscreenBannerId, 0, "");
				}
				fullscreenShowPending = false;
			}

			@Override
			public void onAdLoaded() {
				fullscreenStatus = 2;
				// The pending ad is shown before status 2 is reported.
				if (fullscreenShowPending) {
					fullscreenBannerAd.show();
					fullscreenShowPending = false;
				}
				NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, fullscreenStatus);
			}

			@Override
			public void onAdOpened() {
				fullscreenStatus = 3;
				NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, fullscreenStatus);
			}
		});
	}
}
