// Stands in for Play Billing's ConsumeResponseListener (obfuscated package e.a.a.a).
package e.a.a.a;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
