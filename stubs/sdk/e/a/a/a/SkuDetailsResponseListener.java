// Stands in for Play Billing's SkuDetailsResponseListener (obfuscated package e.a.a.a).
package e.a.a.a;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface SkuDetailsResponseListener {
	void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
