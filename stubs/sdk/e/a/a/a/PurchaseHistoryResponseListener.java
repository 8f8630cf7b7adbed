// Stands in for Play Billing's PurchaseHistoryResponseListener (obfuscated package e.a.a.a; the method is named
// as the app's callback names it).
package e.a.a.a;

import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

public interface PurchaseHistoryResponseListener {
	void onReceiptValidated(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistory);
}
