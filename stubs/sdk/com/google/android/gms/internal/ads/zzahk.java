// Stands in for Google Mobile Ads' obfuscated rewarded video request parcel (zzahk): the request and ad unit.
package com.google.android.gms.internal.ads;

public final class zzahk {
	public final zzjj request;
	public final String adUnitId;

	public zzahk(zzjj request, String adUnitId) {
		this.request = request;
		this.adUnitId = adUnitId;
	}
}
