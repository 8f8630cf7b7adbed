// Stands in for Google Mobile Ads' RewardedVideoAdListener: the rewarded video events the app handles.
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
	void onRewardedVideoAdLoaded();

	void onRewardedVideoAdOpened();

	void onRewarded(String type, int amount);

	void onRewardedVideoAdClosed();

	void onRewardedVideoAdFailedToLoad(int errorCode);
}
