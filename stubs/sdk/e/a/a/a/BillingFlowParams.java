// Stands in for Play Billing's BillingFlowParams (obfuscated package e.a.a.a): the product to buy.
package e.a.a.a;

import com.android.billingclient.api.SkuDetails;

public class BillingFlowParams {
	public static final class Builder {
		private SkuDetails skuDetails;

		public Builder setSkuDetails(SkuDetails skuDetails) {
			this.skuDetails = skuDetails;
			return this;
		}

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
