// Stands in for Google Mobile Ads' obfuscated ad request parcel (zzjj): the test device ids of the request.
package com.google.android.gms.internal.ads;

import java.util.Set;

public final class zzjj {
	public final Set<String> testDevices;

	public zzjj(Set<String> testDevices) {
		this.testDevices = testDevices;
	}
}
