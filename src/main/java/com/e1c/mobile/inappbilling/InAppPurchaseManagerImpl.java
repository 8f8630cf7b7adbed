/*
 * Connects Google Play Billing to a native object identified by nativePointer, reporting every
 * asynchronous outcome back through the static native methods. The constructor starts the billing
 * connection, and only a successful setup opens the two preference stores: one holds SKU details
 * JSON by product id, the other holds each owned purchase as its original JSON followed by its
 * signature. Methods that read those stores need setup to have finished first, because the
 * preference fields stay null until then. Purchases start in queryPurchaseProcess and finish in
 * onPurchasesUpdated. queryOwnedPurchasesList rebuilds the owned store from Play's purchase cache,
 * and lastPurchase and purchaseHistory carry state between history-based validation calls.
 */
package com.e1c.mobile.inappbilling;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.Keep;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.android.gms.common.GooglePlayServicesUtil;

import app.billing.AcknowledgeCallback;
import app.billing.ConsumeCallback;
import app.billing.ReceiptValidationCallback;
import app.billing.SkuDetailsCallback;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppPurchaseManagerImpl implements PurchasesUpdatedListener
{
	public static native void NativeFinishPurchase(long nativePointer, boolean success,
		String productId, String purchaseId, String[] parameters, String errorText);
	public static native void NativeFinishAcknowledge(long nativePointer, boolean success);
	public static native void NativeFinishConsume(long nativePointer, boolean success);
	public static native void NativeQueryPurchases(long nativePointer, SkuDetails[] skusList);
	public static native void NativeReceiptValidationFinish(long nativePointer, boolean isWriteToFile);
	public static native void NativeTaskFinish(long nativePointer);

  	/**
  	 * Handle passed to every native callback; dispose resets it to zero.
  	 */
  	public long nativePointer;
	public Activity activity;
  	public BillingClient billingClient;

	public SharedPreferences skuDetailsPrefs;
	public SharedPreferences ownedPurchasesPrefs;
	/**
	 * Cached purchase history used by isPurchaseInHistory; nulling it forces
	 * validatePurchaseReceiptOld to query history again.
	 */
	public List<PurchaseHistoryRecord> purchaseHistory;
	/**
	 * Purchase parsed by the most recent validatePurchaseReceiptOld call, compared against
	 * purchaseHistory.
	 */
	public Purchase lastPurchase;

	// A stored receipt is the purchase JSON followed directly by its signature
	public static Purchase parsePurchase(String receipt) {
		// The JSON object is parsed from the front of the receipt, and the signature is whatever
		// follows its serialized length. Splitting lines up only when the stored JSON is in the
		// same form that toString() produces. Malformed JSON yields null.
		try {
			JSONObject jsonPurchase = new JSONObject(receipt);
			String sig = receipt.substring(jsonPurchase.toString().length());
			Purchase purchaseResult = new Purchase(jsonPurchase.toString(), sig);
			return purchaseResult;
    	} catch (JSONException e) {
      		e.printStackTrace();
			return null;
    	}
	}
	
	/**
	 * Returns null when the product id has no stored details or the stored text is not valid SKU
	 * JSON.
	 */
	public final SkuDetails getSkuDetails(String productId){
		SkuDetails result = null;
		String receipt = "";
		try{
			receipt = skuDetailsPrefs.getString(productId, "");
			if(!receipt.isEmpty()){
				result = new SkuDetails(receipt);
			}
		} catch (JSONException e) {
      		e.printStackTrace();
		}
		return result;
	}

	@SuppressLint("ApplySharedPref")
  	@Override
  	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		// Stays empty unless a purchase completes, so failures and pending purchases send no
		// parameters.
		String[] acknowledged = new String[0];

    	if (list != null && !list.isEmpty()) {
      		for (Purchase purchase : list) {

        		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

					// A new purchase makes the cached history stale.
					purchaseHistory = null;

						// Pending purchases are reported with their receipt but with success false
						// and no parameters.
						boolean isAcknowledged = purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;

					if(isAcknowledged)
					{
						SharedPreferences.Editor prefsEditor = ownedPurchasesPrefs.edit();
						// Stored in the same JSON plus signature form that parsePurchase splits.
						// commit writes synchronously, so later lookups in this class see the
						// entry.
						prefsEditor.putString(purchase.getSku(), purchase.getOriginalJson() + purchase.getSignature());
						prefsEditor.commit();

						SkuDetails skuDetails = getSkuDetails(purchase.getSku());
						// Flat key/value pairs, for example "ProductId", sku, "ProductPrice",
						// price; PaymentQuantity is always sent empty.
						ArrayList<String> receiptDetails = new ArrayList();
						receiptDetails.add("TransactionId");
						receiptDetails.add(purchase.getOrderId());
						receiptDetails.add("ProductId");
						receiptDetails.add(purchase.getSku());
						receiptDetails.add("LocalizedTitle");
						receiptDetails.add(skuDetails.getTitle());
						receiptDetails.add("CurrencyCode");
						receiptDetails.add(skuDetails.getPriceCurrencyCode());
						receiptDetails.add("ProductPrice");
						receiptDetails.add(skuDetails.getPrice());
						receiptDetails.add("PaymentQuantity");
						receiptDetails.add("");
						acknowledged = receiptDetails.toArray(new String[0]);
					}

					NativeFinishPurchase(nativePointer, isAcknowledged, purchase.getSku(), purchase.getOriginalJson() + purchase.getSignature(), acknowledged, null);

				} else {
					NativeFinishPurchase(nativePointer, false, purchase.getSku(), null, acknowledged, billingResult.getDebugMessage());
        		}
      		}
    	} else {
			// A null or empty list is reported as a failure with an empty product id.
			NativeFinishPurchase(nativePointer, false, "", null, acknowledged, null);
		}
  	}

	@Keep
  	public boolean queryPurchaseProcess(String productId) {
		SkuDetails skuDetails = getSkuDetails(productId);

		if(skuDetails != null){

			ArrayList<SkuDetails> skuDetailsList = new ArrayList<SkuDetails>();
			skuDetailsList.add(skuDetails);

    		final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
      			.setSkuDetails(skuDetailsList.get(0)) 
      			.build();

	  		BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);

			if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				return true;
			}

			NativeFinishPurchase(nativePointer, false, productId, null, new String[0], billingResult.getDebugMessage());
     	} else {
			NativeFinishPurchase(nativePointer, false, productId, null, new String[0], "Unknown SKU");
		}

		return false;
  	}

	@Keep
  	public void getPurchasesList(boolean acknowledgedOnly, String[] productIds) {
		ArrayList<SkuDetails> skuDetailsList = new ArrayList<SkuDetails>();
		
		for (String productId : productIds) {
			if(!acknowledgedOnly || !ownedPurchasesPrefs.contains(productId)){
				SkuDetails productData = getSkuDetails(productId);

				if(productData != null) {
					skuDetailsList.add(productData);
				}
			}	
		}
		
		SkuDetails[] skuDetailsArray = skuDetailsList.toArray(new SkuDetails[skuDetailsList.size()]);
		NativeQueryPurchases(nativePointer, skuDetailsArray);
  	}

	@Keep
	public  void validatePurchaseReceiptOld(String receipt){
		lastPurchase = parsePurchase(receipt);
		
		if(purchaseHistory == null) {
			SkuDetails skuDetails = getSkuDetails(lastPurchase.getSku());
			ReceiptValidationCallback purchaseHistoryResponseListener = new ReceiptValidationCallback(this);
			billingClient.queryPurchaseHistoryAsync(skuDetails.getType(), purchaseHistoryResponseListener);
		} else {
			NativeReceiptValidationFinish(nativePointer, isPurchaseInHistory());
		}
	}

	@SuppressLint("ApplySharedPref")
	@Keep
  	public boolean queryAcknowledgeProcess(String productId) {
		boolean result = false;

		if(ownedPurchasesPrefs.contains(productId))
		{
			Purchase purchase = parsePurchase(ownedPurchasesPrefs.getString(productId, null));
			if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()){

				result = true;

				AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
				.setPurchaseToken(purchase.getPurchaseToken())
				.build();
			
				AcknowledgeCallback acknowledgeCallback = new AcknowledgeCallback(this, productId);
				billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeCallback);
			}
		}
		return result;
  	}

	@SuppressLint("ApplySharedPref")
	@Keep
  	public boolean queryConsumeProcess(String productId) {
		boolean result = false;

		if(ownedPurchasesPrefs.contains(productId))
		{
			Purchase purchase = parsePurchase(ownedPurchasesPrefs.getString(productId, null));

			ConsumeParams consumeParams = ConsumeParams.newBuilder()
			  .setPurchaseToken(purchase.getPurchaseToken())
			  .build();
		
			ConsumeCallback consumeCallback = new ConsumeCallback(this, productId);
		    billingClient.consumeAsync(consumeParams, consumeCallback);

			result = true;
		}
		return result;
  	}

	@SuppressLint("ApplySharedPref")
	@Keep
	public boolean queryPurchasesList(String[] productIds, boolean subscriptions) {
		if(billingClient.isReady()) {
			ArrayList<String> skuList = new ArrayList<String>(Arrays.asList(productIds));

			SkuDetailsParams skuDetailsParams = SkuDetailsParams.newBuilder()
				.setSkusList(skuList)
				.setType(subscriptions ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP)
				.build();

			SkuDetailsCallback skuDetailsCallback = new SkuDetailsCallback(this);
			billingClient.querySkuDetailsAsync(skuDetailsParams, skuDetailsCallback);
			return true;
		}
		return false;
	}

	/**
	 * A match needs the same SKU, the same token and the same purchase time as lastPurchase. The
	 * result is false when either the history or lastPurchase is missing.
	 */
	public boolean isPurchaseInHistory () {
		boolean isInHistory = false;

		if(purchaseHistory != null && lastPurchase != null) {
			for (PurchaseHistoryRecord purchaseRecord : purchaseHistory) {
				if(purchaseRecord.getSku().compareTo(lastPurchase.getSku()) == 0
					&& purchaseRecord.getPurchaseToken().compareTo(lastPurchase.getPurchaseToken()) == 0
					&& purchaseRecord.getPurchaseTime() == lastPurchase.getPurchaseTime()) {
					isInHistory = true;
					break;
				}
			}
		}

		return isInHistory;
	}

	@Keep
  	public void dispose() {
    	if (billingClient != null) {
      		billingClient.endConnection();
      		billingClient = null;
    	}
		
		nativePointer = 0;
		activity = null;
  	}

	@SuppressLint("ApplySharedPref")
	@Keep
  	public String[] queryOwnedPurchasesList(boolean collectSkus, boolean noBase64) {
		
		if(billingClient.isReady()){
		
			ArrayList<String> purchaseSkuList = collectSkus ? new ArrayList<String>() : null;
			// Owned purchases may have changed, so cached history is discarded.
			purchaseHistory = null;

			SharedPreferences.Editor prefsEditor = ownedPurchasesPrefs.edit();
			prefsEditor.clear();

			putPurchasesToEditor(prefsEditor, BillingClient.SkuType.INAPP, purchaseSkuList, noBase64);
			putPurchasesToEditor(prefsEditor, BillingClient.SkuType.SUBS, purchaseSkuList, noBase64);
		
			prefsEditor.commit();
		
			return purchaseSkuList != null && !purchaseSkuList.isEmpty() ? purchaseSkuList.toArray(new String[purchaseSkuList.size()]) : null;
		}
	
		return null; 
  	}

	@SuppressLint("ApplySharedPref")
	public final void putPurchasesToEditor(SharedPreferences.Editor prefsEditor, String skuType, ArrayList<String> purchaseSkuList, boolean noBase64) {
		Purchase.PurchasesResult result = billingClient.queryPurchases(skuType);
		if (result != null && result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
			List<Purchase> queryPurchases = result.getPurchasesList();
			if(queryPurchases != null){
				for (Purchase purchase : queryPurchases) {
					if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
						if(purchaseSkuList != null && !purchase.isAcknowledged()) {
							if(noBase64 || verifySignature(purchase, getPubKeyFromRes())){
								purchaseSkuList.add(purchase.getSku());
								prefsEditor.putString(purchase.getSku(), purchase.getOriginalJson() + purchase.getSignature());
							}
						} else {
							prefsEditor.putString(purchase.getSku(), purchase.getOriginalJson() + purchase.getSignature());
						}
					}
				}
			}
		}
	}

	@Keep
  	public String getPubKeyFromRes() {
    	Resources resources = activity.getResources();
    	int key_id = resources.getIdentifier("google_inapps_key", "string", activity.getPackageName());
    	if(key_id != 0) {
			try{
				return resources.getString(key_id);
			}	
			catch(Resources.NotFoundException e){
			}
		}
    	return null;
  	}

	public final boolean verifySignature(Purchase purchase, String key) {
		
		try {
    		byte[] signature = Base64.decode(purchase.getSignature(), Base64.DEFAULT);
			byte[] keyData = Base64.decode(key, Base64.DEFAULT);
        	KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        	PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(keyData));
        	Signature sha1Signer = Signature.getInstance("SHA1withRSA");
        	sha1Signer.initVerify(publicKey);
        	sha1Signer.update(purchase.getOriginalJson().getBytes());
        	return sha1Signer.verify(signature);
    	} catch (Exception e) {
        	e.printStackTrace();
			return false;
    	}
  	}

	@Keep
  	public boolean connectedToInternet() {
    	ConnectivityManager cm =
        	(ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = cm.getActiveNetworkInfo();
    	return networkInfo != null && networkInfo.isConnected();
  	}

  	@Keep
  	public boolean purchasesSupported() {
    	// False before setup completes and after dispose.
    	return billingClient != null && billingClient.isReady();
  	}

	@Keep
  	public boolean purchaseIsPurchased(String productId) {
		// Presence in the owned store is the only test; the purchase state is not checked.
		return ownedPurchasesPrefs.contains(productId);
  	}

	@Keep
   	public boolean checkAcknowledged(String productId) {
		if(ownedPurchasesPrefs.contains(productId))
		{
			Purchase purchase = parsePurchase(ownedPurchasesPrefs.getString(productId, null));
			return purchase.isAcknowledged();
		}
		return false;
   	}

  	@Keep
  	public String getPurchaseReceipt(String productId) {
		// Returns an empty string when the product is not owned.
		return ownedPurchasesPrefs.getString(productId, "");
  	}

  	@Keep
  	public Purchase getReceiptData(String receiptData) {
		return parsePurchase(receiptData);
  	}

	@Keep
	public boolean validatePurchaseReceipt(String receipt, String key) {
		return verifySignature(parsePurchase(receipt), key);
	}

  	@Keep
  	public static String getPackageName(Purchase purchase) {
    	return purchase.getPackageName();
  	}

  	@Keep
  	public static String getOrderId(Purchase purchase) {
    	return purchase.getOrderId();
  	}

  	@Keep
  	public static String getSku(Purchase purchase) {
    	return purchase.getSku();
  	}

  	@Keep
  	public static long getPurchaseTime(Purchase purchase) {
    	return purchase.getPurchaseTime();
  	}

  	@Keep
  	public static int getPurchaseState(Purchase purchase) {
    	return purchase.getPurchaseState();
  	}

  	@Keep
  	public static String getPurchaseToken(Purchase purchase) {
    	return purchase.getPurchaseToken();
  	}

  	@Keep
  	public static boolean isAutoRenewing(Purchase purchase) {
    	return purchase.isAutoRenewing();
  	}

  	@Keep
  	public static String getSku(SkuDetails skuDetails) {
    	return skuDetails.getSku();
  	}

  	@Keep
  	public static String getPriceCurrencyCode(SkuDetails skuDetails) {
    	return skuDetails.getPriceCurrencyCode();
  	}

  	@Keep
  	public static long getPriceAmountMicros(SkuDetails skuDetails) {
    	return skuDetails.getPriceAmountMicros();
  	}

  	@Keep
  	public static String getDescription(SkuDetails skuDetails) {
    	return skuDetails.getDescription();
  	}

  	@Keep
  	public static String getTitle(SkuDetails skuDetails) {
    	return skuDetails.getTitle();
  	}

	@Keep
  	public static InAppPurchaseManagerImpl getInstance(long nativeObjectPointer, Activity activity) {
		InAppPurchaseManagerImpl impl = null;
		// 0 is the Play services success code; otherwise null is returned and no billing client is
		// created.
		boolean playStoreSupp = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) == 0;
		
		if(playStoreSupp)
		{
			impl = new InAppPurchaseManagerImpl(nativeObjectPointer, activity);
		}
		
		return impl;
	}

  	public InAppPurchaseManagerImpl(long nativeObjectPointer, Activity activity) {
		nativePointer = nativeObjectPointer;
		this.activity = activity;

		// The activity supplies the context for billing, preferences, resources and connectivity,
		// so null is rejected.
		if (this.activity == null)
		{
			String errorMessage = "Please provide a valid Context.";
			throw new IllegalArgumentException(errorMessage);
		}

		// This object receives purchase updates, and pending purchases must be enabled before
		// build succeeds.
		billingClient = BillingClient.newBuilder(activity)
		.enablePendingPurchases()
		.setListener(this)
		.build();

		BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				// Skips all work if dispose ran while setup was in progress.
				if(InAppPurchaseManagerImpl.this.activity != null) {

					if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
						// Mode 0 is private mode; the names are derived from the package, so each
						// app has its own stores.
						skuDetailsPrefs = InAppPurchaseManagerImpl.this.activity.getSharedPreferences(InAppPurchaseManagerImpl.this.activity.getApplicationContext().getPackageName()+"_purchasesInfo", 0);
						ownedPurchasesPrefs = InAppPurchaseManagerImpl.this.activity.getSharedPreferences(InAppPurchaseManagerImpl.this.activity.getApplicationContext().getPackageName()+"_ownedPurchasesInfo", 0);
					}

					// Sent even when setup failed, so native code is not left waiting, but the
					// stores then stay null.
					NativeTaskFinish(nativePointer);
					
				} else {
					dispose();
				}
			}
			// No reconnection is attempted, so purchasesSupported turns false once the client
			// stops being ready.
			@Override
			public void onBillingServiceDisconnected() {
			}
		};
	
		billingClient.startConnection(billingClientStateListener);
  	}
}
