// Stands in for Play Billing's PurchasesUpdatedListener (obfuscated package e.a.a.a).
package e.a.a.a;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchasesUpdatedListener {
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
