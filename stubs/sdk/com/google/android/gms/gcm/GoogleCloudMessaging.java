// Stands in for GCM's GoogleCloudMessaging: registering needs the GCM server, which is not here, so it fails as
// the real one does without a connection, unless a test has set the token it should get.
package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

public class GoogleCloudMessaging {
	public static final String INSTANCE_ID_SCOPE = "GCM";

	private static GoogleCloudMessaging instance;
	public static String token;

	private Context context;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			Log.w("GCM", "GCM SDK is deprecated, " + context.getPackageName() + " should update to use FCM");
			instance = new GoogleCloudMessaging();
			instance.context = context.getApplicationContext();
		}
		return instance;
	}

	public synchronized String register(String... senderIds) throws IOException {
		if (token == null)
			throw new IOException("SERVICE_NOT_AVAILABLE");
		return token;
	}
}
