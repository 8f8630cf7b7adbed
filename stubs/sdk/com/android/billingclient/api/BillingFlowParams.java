// Stands in for Play Billing's BillingFlowParams: the product to buy.
package com.android.billingclient.api;

public class BillingFlowParams {
	public static final class Builder {
		private SkuDetails skuDetails;

		public Builder setSkuDetails(SkuDetails skuDetails) {
			this.skuDetails = skuDetails;
			return this;
		}

		/**
		 * A missing product is not checked in this stub, unlike Play Billing, whose build throws
		 * without one.
		 */
		public BillingFlowParams build() {
			return new BillingFlowParams(skuDetails);
		}
	}

	public final SkuDetails skuDetails;

	private BillingFlowParams(SkuDetails skuDetails) {
		this.skuDetails = skuDetails;
	}

	public static Builder newBuilder() {
		return new Builder();
	}
}
