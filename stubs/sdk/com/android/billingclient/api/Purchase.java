// Stands in for Play Billing's Purchase: fields read from the purchase JSON as the library reads them (a
// purchaseState of 4 is pending, anything else purchased; acknowledged unless the JSON says not).
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;

/**
 * Purchase extends PurchaseHistoryRecord only in this stub; in Play Billing the two classes are
 * unrelated.
 */
public class Purchase extends PurchaseHistoryRecord {
	public static final class PurchaseState {
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	public static class PurchasesResult {
		private final int responseCode;
		private final List<Purchase> purchases;

		public PurchasesResult(int responseCode, List<Purchase> purchases) {
			this.responseCode = responseCode;
			this.purchases = purchases;
		}

		public int getResponseCode() {
			return responseCode;
		}

		public List<Purchase> getPurchasesList() {
			return purchases;
		}
	}

	public Purchase(String originalJson, String signature) throws JSONException {
		super(originalJson, signature);
	}

	public int getPurchaseState() {
		return json.optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getOrderId() {
		return json.optString("orderId");
	}

	public String getPackageName() {
		return json.optString("packageName");
	}

	public boolean isAcknowledged() {
		return json.optBoolean("acknowledged", true);
	}

	public boolean isAutoRenewing() {
		return json.optBoolean("autoRenewing");
	}
}
