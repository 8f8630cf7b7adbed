// Stands in for Google Mobile Ads' MobileAds: started once with the AdMob application id (kept for tests to
// read), and makes the rewarded video ad.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
	public static String applicationId;

	public static void initialize(Context context, String applicationId) {
		MobileAds.applicationId = applicationId;
	}

	public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		return new RewardedVideoAd(context);
	}
}
