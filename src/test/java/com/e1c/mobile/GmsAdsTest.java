/*
 * Checks how the ads code reports to the engine: the application id comes from manifest metadata,
 * fullscreen and rewarded units report status changes and closes, and banner views request an ad
 * once they have both a unit and a size. The value passed to AdvertisingManagerImpl or
 * UIAdView.create comes back as the first argument, as a long, of each native callback. The
 * helpers turn logged calls into argument lists so that expected sequences compare directly.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import engine.EngineLog;
import engine.GmsDevice;
import engine.Host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GmsAdsTest
{
	/**
	 * Collects the arguments of each logged call of the named native, in call order.
	 */
	private static List<List<Object>> calls(String name)
	{
		List<List<Object>> found = new ArrayList<>();
		for (EngineLog.Call call : EngineLog.calls(name))
			found.add(Arrays.asList(call.args));
		return found;
	}

	/**
	 * The expected status callback: id 31 as a long, the unit, and the status code.
	 */
	private static List<Object> status(String unit, int status)
	{
		return Arrays.<Object>asList(31L, unit, status);
	}

	/**
	 * The expected close callback; result and message carry the reward and are 0 and empty when
	 * there is none.
	 */
	private static List<Object> closed(String unit, int result, String message)
	{
		return Arrays.<Object>asList(31L, unit, result, message);
	}

	@Test
	public void adsStartWithTheApplicationIdTheManifestNames()
	{
		GmsDevice.metaData("com.e1c.mobile.admob.appid", "ca-app-pub-1111~2222");
		Host.start();
		assertEquals("ca-app-pub-1111~2222", MobileAds.applicationId);
	}

	@Test
	public void fullscreenAndRewardedAdsEndWithoutFill()
	{
		Host.start();
		AdvertisingManagerImpl ads = new AdvertisingManagerImpl(31);
		ads.setFullscreenBannerId("unit/1001");
		ads.requestNewFullscreenBanner();
		// Host.idle(0) runs the posted work, so each step's callbacks are logged before the next
		// step starts.
		Host.idle(0);
		ads.showFullscreenBanner();
		Host.idle(0);
		ads.setRewardedVideoId("unit/2002");
		ads.requestNewRewardedVideo();
		Host.idle(0);
		ads.showRewardedVideo();
		Host.idle(0);

		// Without a fill, every request and every show logs status 1 then 0, and each unit closes
		// with result 0 and an empty message.
		assertEquals(Arrays.asList(status("unit/1001", 1), status("unit/1001", 0), status("unit/1001", 1), status("unit/1001", 0),
			status("unit/2002", 1), status("unit/2002", 0), status("unit/2002", 1), status("unit/2002", 0)),
			calls("AdvertisingManagerImpl.NativeOnAdUnitChangedStatus"));
		assertEquals(Arrays.asList(closed("unit/1001", 0, ""), closed("unit/2002", 0, "")), calls("AdvertisingManagerImpl.NativeOnAdUnitClosed"));
	}

	@Test
	public void aRewardedVideoShownAndWatchedReportsItsReward()
	{
		Host.start();
		AdvertisingManagerImpl ads = new AdvertisingManagerImpl(31);
		ads.setRewardedVideoId("unit/2002");
		ads.showRewardedVideo(); // not loaded yet: requested, shown once it loads
		// The test takes the listener that the manager gave the rewarded ad and plays the SDK's
		// events on it directly.
		RewardedVideoAdListener sdk = ads.rewardedVideoAd.getRewardedVideoAdListener();
		sdk.onRewardedVideoAdLoaded();
		sdk.onRewardedVideoAdOpened();
		sdk.onRewarded("coins", 10);
		sdk.onRewardedVideoAdClosed();

		// After the request's 1, loading, opening and closing log 2, 3 and 0. The reward becomes
		// result 1 with the message amount then type, giving 10 coins.
		assertEquals(Arrays.asList(status("unit/2002", 1), status("unit/2002", 2), status("unit/2002", 3), status("unit/2002", 0)),
			calls("AdvertisingManagerImpl.NativeOnAdUnitChangedStatus"));
		assertEquals(Arrays.asList(closed("unit/2002", 1, "10 coins")), calls("AdvertisingManagerImpl.NativeOnAdUnitClosed"));
	}

	@Test
	public void aBannerIsRequestedOnceItHasAUnitAndASize()
	{
		Host.start();
		UIAdView view = (UIAdView) UIAdView.create(41);
		// Creating the view registers it for the activity's lifecycle events.
		assertTrue(App.sActivity.lifecycleListeners.contains(view));
		view.doADSync("unit/3003", false, 0, 0);
		Host.idle(0);
		// A unit without a size requests nothing, so no status is logged.
		assertTrue(EngineLog.calls("UIAdView.NativeOnAdViewStatusChanged").isEmpty());
		view.doADSync("unit/3003", true, 320, 50);
		Host.idle(0);
		AdView first = view.adView;
		assertEquals("unit/3003", first.getAdUnitId());
		view.doADSync("unit/3004", false, 0, 0);
		Host.idle(0);

		// Changing the unit replaces the AdView rather than reusing it, and the view holds no
		// child views afterwards.
		assertNotSame(first, view.adView);
		assertEquals("unit/3004", view.adView.getAdUnitId());
		assertEquals(Arrays.asList(Arrays.<Object>asList(41L, 0), Arrays.<Object>asList(41L, 0)), calls("UIAdView.NativeOnAdViewStatusChanged"));
		assertEquals(0, view.getChildCount());
	}

	@Test
	public void aBannerWhoseSizeComesAfterItsUnitIsRequested()
	{
		Host.start();
		UIAdView view = (UIAdView) UIAdView.create(41);
		view.doADSync("unit/3003", false, 0, 0);
		// A null unit keeps the earlier one, so the size sent later is enough to complete the
		// request.
		view.doADSync(null, true, 320, 50);
		Host.idle(0);

		assertEquals("unit/3003", view.adView.getAdUnitId());
		assertEquals(Arrays.asList(Arrays.<Object>asList(41L, 0)), calls("UIAdView.NativeOnAdViewStatusChanged"));
	}
}
