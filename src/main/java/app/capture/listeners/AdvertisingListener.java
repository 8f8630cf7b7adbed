package app.capture.listeners;

import com.e1c.mobile.AdvertisingManagerImpl;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Rewarded video events of an AdvertisingManagerImpl. Each sets its rewardedStatus (0 - none, 2 - loaded,
 * 3 - shown) and reports it to native code, as the fullscreen banner's listener does; closing also reports
 * whether the user earned the reward.
 */
public class AdvertisingListener implements RewardedVideoAdListener {

	private final AdvertisingManagerImpl manager;
	private int rewardResult;
	private String rewardMessage = "";

	public AdvertisingListener(AdvertisingManagerImpl manager) {
		this.manager = manager;
	}

	private void reportStatus(int status) {
		manager.rewardedStatus = status;
		manager.NativeOnAdUnitChangedStatus(manager.nativeHandle, manager.rewardedVideoId, status);
	}

	@Override
	public void onRewardedVideoAdLoaded() {
		// A show asked for before loading finished runs now, once.
		if (manager.rewardedShowPending) {
			manager.rewardedVideoAd.show();
			manager.rewardedShowPending = false;
		}
		reportStatus(2);
	}

	@Override
	public void onRewardedVideoAdOpened() {
		// Reset on open so a reward from an earlier video is not reported at this close.
		rewardResult = 0;
		rewardMessage = "";
		reportStatus(3);
	}

	@Override
	public void onRewarded(String type, int amount) {
		rewardResult = 1;
		// Amount, then type: 10 and "coins" give "10 coins".
		rewardMessage = amount + " " + type;
	}

	@Override
	public void onRewardedVideoAdClosed() {
		reportStatus(0);
		manager.NativeOnAdUnitClosed(manager.nativeHandle, manager.rewardedVideoId, rewardResult, rewardMessage);
	}

	@Override
	public void onRewardedVideoAdFailedToLoad(int errorCode) {
		reportStatus(0);
		// A requested show that cannot load is reported as closed with no reward.
		if (manager.rewardedShowPending) {
			manager.NativeOnAdUnitClosed(manager.nativeHandle, manager.rewardedVideoId, 0, "");
		}
		manager.rewardedShowPending = false;
	}
}
