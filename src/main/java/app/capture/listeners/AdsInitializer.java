package app.capture.listeners;

import android.content.Context;

/**
 * Starts mobile ads with the AdMob application id from the manifest meta-data. The ads stand-in needs no
 * start, so nothing is done here.
 */
public class AdsInitializer {

	public static void initialize(Context context, String appId) {
	}
}
