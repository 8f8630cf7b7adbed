// Stands in for Play Billing's AcknowledgePurchaseResponseListener (obfuscated package e.a.a.a; the method is
// named as the app's callback names it).
package e.a.a.a;

public interface AcknowledgePurchaseResponseListener {
	void onAcknowledgeResponse(BillingResult billingResult);
}
