// Stands in for Play Billing's PurchaseHistoryRecord: a purchase's JSON and signature, read as the library does.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryRecord {
	protected final String originalJson;
	protected final String signature;
	protected final JSONObject json;

	public PurchaseHistoryRecord(String originalJson, String signature) throws JSONException {
		this.originalJson = originalJson;
		this.signature = signature;
		json = new JSONObject(originalJson);
	}

	public String getSku() {
		return json.optString("productId");
	}

	public String getPurchaseToken() {
		return json.optString("token", json.optString("purchaseToken"));
	}

	public long getPurchaseTime() {
		return json.optLong("purchaseTime");
	}
}
