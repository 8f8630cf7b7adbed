// Stands in for Play Billing's AcknowledgePurchaseParams: the purchase token.
package com.android.billingclient.api;

public class AcknowledgePurchaseParams {
	public static final class Builder {
		private String purchaseToken;

		public Builder setPurchaseToken(String purchaseToken) {
			this.purchaseToken = purchaseToken;
			return this;
		}

		/**
		 * A missing token is not checked in this stub, unlike Play Billing, whose build throws for
		 * one.
		 */
		public AcknowledgePurchaseParams build() {
			return new AcknowledgePurchaseParams(purchaseToken);
		}
	}

	public final String purchaseToken;

	private AcknowledgePurchaseParams(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public static Builder newBuilder() {
		return new Builder();
	}
}
