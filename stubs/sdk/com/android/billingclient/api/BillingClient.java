// Stands in for Play Billing's BillingClient. There is no Play Store here: setup succeeds, but the store has
// no products and the user owns nothing and pays for nothing, until a test fills catalogue (products on sale),
// approved (purchases the user pays for when the flow for their product is launched) or bought (what the user
// bought earlier). Answers come on the main thread, as the library's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
	public static final class BillingResponseCode {
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class SkuType {
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";
	}

	public static final class Builder {
		private PurchasesUpdatedListener listener;

		public Builder enablePendingPurchases() {
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		/**
		 * A missing listener is not checked in this stub, unlike Play Billing, whose build throws
		 * without one.
		 */
		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	public final List<SkuDetails> catalogue = new ArrayList<SkuDetails>();
	public final List<Purchase> approved = new ArrayList<Purchase>();
	public final List<Purchase> bought = new ArrayList<Purchase>();
	private final Set<String> consumedTokens = new HashSet<String>();
	private final PurchasesUpdatedListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean ready;

	private BillingClient(PurchasesUpdatedListener listener) {
		this.listener = listener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public void startConnection(final BillingClientStateListener stateListener) {
		handler.post(() -> {
			ready = true;
			stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
		});
	}

	public boolean isReady() {
		return ready;
	}

	public void endConnection() {
		ready = false;
	}

	/**
	 * Calls here work whether or not startConnection has finished, unlike Play Billing, which
	 * answers SERVICE_DISCONNECTED while the client is not ready.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		for (final Purchase purchase : approved) {
			if (purchase.getSku().equals(params.skuDetails.getSku())) {
				approved.remove(purchase);
				bought.add(purchase);
				handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
				return new BillingResult(BillingResponseCode.OK, "");
			}
		}
		// A product not in approved returns USER_CANCELED directly and the listener is not called,
		// whereas Play Billing reports a cancelled flow through onPurchasesUpdated.
		return new BillingResult(BillingResponseCode.USER_CANCELED, "Not paid for");
	}

	private String typeOf(String sku) {
		for (SkuDetails details : catalogue) {
			if (details.getSku().equals(sku))
				return details.getType();
		}
		return SkuType.INAPP;
	}

	private Purchase owned(String purchaseToken) {
		for (Purchase purchase : bought) {
			if (purchase.getPurchaseToken().equals(purchaseToken) && !consumedTokens.contains(purchaseToken))
				return purchase;
		}
		return null;
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		List<Purchase> purchases = new ArrayList<Purchase>();
		for (Purchase purchase : bought) {
			if (!consumedTokens.contains(purchase.getPurchaseToken()) && typeOf(purchase.getSku()).equals(skuType))
				purchases.add(purchase);
		}
		return new Purchase.PurchasesResult(BillingResponseCode.OK, purchases);
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
		final List<SkuDetails> found = new ArrayList<SkuDetails>();
		for (SkuDetails details : catalogue) {
			if (params.skus.contains(details.getSku()) && details.getType().equals(params.type))
				found.add(details);
		}
		handler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
	}

	public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener responseListener) {
		final List<PurchaseHistoryRecord> history = new ArrayList<PurchaseHistoryRecord>();
		for (Purchase purchase : bought) {
			if (typeOf(purchase.getSku()).equals(skuType))
				history.add(purchase);
		}
		handler.post(() -> responseListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK, ""), history));
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener) {
		Purchase purchase = owned(params.purchaseToken);
		int code = BillingResponseCode.ITEM_NOT_OWNED;
		if (purchase != null) {
			try {
				JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
				bought.set(bought.indexOf(purchase), new Purchase(json.toString(), purchase.getSignature()));
				code = BillingResponseCode.OK;
			} catch (JSONException e) {
			}
		}
		final BillingResult billingResult = new BillingResult(code, "");
		handler.post(() -> responseListener.onAcknowledgePurchaseResponse(billingResult));
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener responseListener) {
		boolean owned = owned(params.purchaseToken) != null;
		consumedTokens.add(params.purchaseToken);
		final BillingResult billingResult = new BillingResult(owned ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, "");
		handler.post(() -> responseListener.onConsumeResponse(billingResult, params.purchaseToken));
	}
}
