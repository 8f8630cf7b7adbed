package app.capture.listeners;

import android.content.Context;

import e.c.b.a.j.a.k20;

/**
 * Starts mobile ads with the AdMob application id from the manifest meta-data.
 */
public class AdsInitializer {

	public static void initialize(Context context, String appId) {
		k20.b().a(context, appId);
	}
}
