package com.e1c.mobile;

import android.os.RemoteException;
import android.support.annotation.Keep;

import com.google.android.gms.internal.ads.zzahk;
import com.google.android.gms.internal.ads.zzjj;

import app.capture.listeners.AdvertisingListener;
import e.c.b.a.a.a_2;
import e.c.b.a.a.c_2;
import e.c.b.a.a.f_2;
import e.c.b.a.e.n.r.b_2;
import e.c.b.a.j.a.b00;
import e.c.b.a.j.a.c5;
import e.c.b.a.j.a.d10;
import e.c.b.a.j.a.e20;
import e.c.b.a.j.a.j20;
import e.c.b.a.j.a.k20;
import e.c.b.a.j.a.l5;
import e.c.b.a.j.a.n5;
import e.c.b.a.j.a.p5;

public class AdvertisingManagerImpl {
	public long nativeHandle;
	
	public String fullscreenBannerId;
	public f_2 fullscreenBannerAd;
	public boolean fullscreenShowPending;
	public int fullscreenStatus; // 0 - none, 1 - loading, 2 - loaded
	public boolean fullscreenReloadNeeded;

	public String rewardedVideoId;
	public p5 rewardedVideoAd;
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

		rewardedVideoAd = k20.b().a(App.sActivity);
		AdvertisingListener listener = new AdvertisingListener(this);
		// Register the listener with the rewarded video service
		synchronized (rewardedVideoAd.c) {
			n5 listenerProxy = rewardedVideoAd.d;
			listenerProxy.b = listener;
			c5 adService = rewardedVideoAd.a;
			if (adService != null) {
				try {
					adService.R(listenerProxy);
				} catch (RemoteException e) {
					b_2.f1("#007 Could not call remote method.", e);
				}
			}
		}
		rewardedVideoCallback = null;
		rewardedVideoId = "";
		rewardedShowPending = false;
		rewardedStatus = 0;
	}

	public native void NativeOnAdUnitChangedStatus(long nativeHandle, String adUnit, int status);

	public native void NativeOnAdUnitClosed(long nativeHandle, String adUnit, int result, String msg);

	@Keep
	public void showFullscreenBanner() {
		if (fullscreenReloadNeeded && fullscreenStatus != 1) {
			loadFullscreenBanner();
			fullscreenReloadNeeded = false;
		}

		boolean loaded;
		j20 bannerState = fullscreenBannerAd.a;
		try {
			d10 adService = bannerState.e_3;
			if (adService != null) {
				loaded = adService.M3();
			} else {
				loaded = false;
			}
		} catch (RemoteException e) {
			b_2.f1("#008 Must be called on the main UI thread.", e);
			loaded = false;
		}

		if (loaded) {
			fullscreenBannerAd.e();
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

		if (fullscreenStatus != 1) {
			if (Utils.hasDeveloperAsset(App.sActivity)) {
				c_2.a_2 builder = new c_2.a_2();
				builder.a.d.add("B3EEABB8EE11C2BE770B684D95219ECB");
				builder.a(Utils.md5(Utils.getAndroidId(App.sActivity)).toUpperCase());
				c_2 request = builder.b();
				fullscreenBannerAd.a(request);
			} else {
				c_2 request = new c_2.a_2().b();
				fullscreenBannerAd.a(request);
			}
			fullscreenStatus = 1;
			NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, fullscreenStatus);
		}
	}

	@Keep
	public void showRewardedVideo() {
		boolean loaded = false;
		synchronized (rewardedVideoAd.c) {
			c5 adService = rewardedVideoAd.a;
			if (adService != null) {
				try {
					loaded = adService.H0();
				} catch (RemoteException e) {
					b_2.f1("#007 Could not call remote method.", e);
				}
			}
		}

		if (loaded) {
			rewardedVideoAd.a();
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
		rewardedVideoId = id;
	}

	@Keep
	public void requestNewRewardedVideo() {
		if (rewardedStatus != 1) {
			String adId = rewardedVideoId;
			if (Utils.hasDeveloperAsset(App.sActivity)) {
				adId = "ca-app-pub-3940256099942544/5224354917";
			}
			c_2 request = new c_2.a_2().b();
			e20 requestParcel = request.a;
			synchronized (rewardedVideoAd.c) {
				c5 adService = rewardedVideoAd.a;
				if (adService != null) {
					try {
						zzjj requestData = b00.a(rewardedVideoAd.b, requestParcel);
						adService.J3(new zzahk(requestData, adId));
					} catch (RemoteException e) {
						b_2.f1("#007 Could not call remote method.", e);
					}
				}
			}
			rewardedStatus = 1;
			NativeOnAdUnitChangedStatus(nativeHandle, rewardedVideoId, rewardedStatus);
		}
	}
	
	public final void loadFullscreenBanner() {
		String adId = fullscreenBannerId;
		if (Utils.hasDeveloperAsset(App.sActivity)) {
			adId = "ca-app-pub-3940256099942544/1033173712";
		}
		fullscreenBannerAd = null;
		fullscreenBannerAd = new f_2(App.sActivity);
		fullscreenBannerAd.c(adId);
		fullscreenBannerAd.b(new a_2() {
			@Override
			public void a() {
				fullscreenStatus = 0;
				NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, fullscreenStatus);
				NativeOnAdUnitClosed(nativeHandle, fullscreenBannerId, 0, "");
			}

			@Override
			public void b(int errorCode) {
				fullscreenStatus = 0;
				NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, fullscreenStatus);
				if (fullscreenShowPending) {
					NativeOnAdUnitClosed(nativeHandle, fullscreenBannerId, 0, "");
				}
				fullscreenShowPending = false;
			}

			@Override
			public void f() {
				fullscreenStatus = 2;
				if (fullscreenShowPending) {
					fullscreenBannerAd.e();
					fullscreenShowPending = false;
				}
				NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, fullscreenStatus);
			}

			@Override
			public void g() {
				fullscreenStatus = 3;
				NativeOnAdUnitChangedStatus(nativeHandle, fullscreenBannerId, fullscreenStatus);
			}
		});
	}
}
