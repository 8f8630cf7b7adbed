/*
 * Caches product details returned by the billing library in preferences, each as its original JSON
 * under its sku, then tells native code the task has finished.
 */
package app.billing;

import android.content.SharedPreferences;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.e1c.mobile.inappbilling.InAppPurchaseManagerImpl;

import java.util.List;

public final class SkuDetailsCallback implements SkuDetailsResponseListener {
  public final InAppPurchaseManagerImpl manager;
  
  public final void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
  {
    InAppPurchaseManagerImpl manager = this.manager;
    if (billingResult.getResponseCode() == 0 && skuDetailsList != null)
    {
      // cache each product's details keyed by its id
      SharedPreferences.Editor editor = manager.skuDetailsPrefs.edit();
      for (SkuDetails details : skuDetailsList)
      {
        // A sku repeated in the list keeps the last entry written.
        editor.putString(details.getSku(), details.getOriginalJson());
      }
      editor.commit();
    }
    // Called on failure too, so native code learns the task ended even when nothing was cached.
    InAppPurchaseManagerImpl.NativeTaskFinish(manager.nativePointer);
  }

  public SkuDetailsCallback(InAppPurchaseManagerImpl manager)
  {
    this.manager = manager;
  }
}
