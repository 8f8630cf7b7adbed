package app.capture.listeners;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

/**
 * Starts mobile ads with the AdMob application id from the manifest meta-data.
 */
public class AdsInitializer {

	public static void initialize(Context context, String appId) {
		// The id comes from the caller; nothing here reads the manifest.
		MobileAds.initialize(context, appId);
	}
}
