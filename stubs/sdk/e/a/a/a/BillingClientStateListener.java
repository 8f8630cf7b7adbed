// Stands in for Play Billing's BillingClientStateListener (obfuscated package e.a.a.a).
package e.a.a.a;

public interface BillingClientStateListener {
	void onBillingSetupFinished(BillingResult billingResult);

	void onBillingServiceDisconnected();
}
