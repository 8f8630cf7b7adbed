/*
 * Reports the active network as plain integers: its connection type, an estimated speed and
 * whether mobile data is roaming. Each method asks the ConnectivityManager, taken from
 * App.sActivity when the object is built, for the active network, and treats a missing or
 * unconnected one as no connection.
 */
package com.e1c.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Keep;
import android.telephony.TelephonyManager;

public class InternetConnectionInformationImpl {
	public ConnectivityManager connectivityManager;

	@Keep
	public InternetConnectionInformationImpl() {
		connectivityManager = (ConnectivityManager)App.sActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	@Keep
	public int getExpectedConnectionSpeed() {
		// Stays 0 when not connected or when the network is neither Wi-Fi nor mobile; Wi-Fi gives
		// 2000 and mobile networks get a figure by subtype.
		int expectedConnectionSpeed = 0;
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			int type = ni.getType();
			int subtype = ni.getSubtype();
			if (type == ConnectivityManager.TYPE_WIFI) {
				expectedConnectionSpeed = 2000;
			} else if (type == ConnectivityManager.TYPE_MOBILE) {
				switch (subtype) {
					case TelephonyManager.NETWORK_TYPE_1xRTT:
						expectedConnectionSpeed = 75;
						break;
					case TelephonyManager.NETWORK_TYPE_CDMA:
						expectedConnectionSpeed = 40;
						break;
					case TelephonyManager.NETWORK_TYPE_EDGE:
						expectedConnectionSpeed = 75;
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
						expectedConnectionSpeed = 700;
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
						expectedConnectionSpeed = 1000;
						break;
					case TelephonyManager.NETWORK_TYPE_GPRS:
						expectedConnectionSpeed = 100;
						break;
					case TelephonyManager.NETWORK_TYPE_HSDPA:
						expectedConnectionSpeed = 8000;
						break;
					case TelephonyManager.NETWORK_TYPE_HSPA:
						expectedConnectionSpeed = 12000;
						break;
					case TelephonyManager.NETWORK_TYPE_HSUPA:
						expectedConnectionSpeed = 1200;
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
						expectedConnectionSpeed = 3700;
						break;
					case TelephonyManager.NETWORK_TYPE_EHRPD:
						expectedConnectionSpeed = 1500;
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
						expectedConnectionSpeed = 5000;
						break;
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						expectedConnectionSpeed = 15000;
						break;
					case TelephonyManager.NETWORK_TYPE_IDEN:
						expectedConnectionSpeed = 25;
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						expectedConnectionSpeed = 15000;
						break;
					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
						expectedConnectionSpeed = 1000;
						break;
				}
				// Overrides the switch for subtypes below 0 or from 16 up, so subtype 20, for
				// example, yields 1000.
				if (subtype >= 16 || subtype < 0)
					expectedConnectionSpeed = 1000;
			}
		}
		return expectedConnectionSpeed;
	}

	@Keep
	public int getInternetConnectionType() {
		int type = 0;
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		// Returns ConnectivityManager's type constant, such as TYPE_WIFI, or -1 without a
		// connected network.
		if (ni != null && ni.isConnected())
			type = ni.getType();
		else
			type = -1;
		return type;
	}

	@Keep
	public int getRoamingUsage() {
		// 0 means roaming on mobile, 1 mobile without roaming, and 2 anything else, including
		// Wi-Fi or no connection.
		int roamingUsage = 2;
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		if (ni != null && ni.isConnected() && ni.getType() == ConnectivityManager.TYPE_MOBILE)
			roamingUsage = ni.isRoaming() ? 0 : 1;
		return roamingUsage;
	}
}
