/*
 * Handles the billing library's reply to consuming one purchase; on OK (code 0) the sku is removed
 * from the owned-purchases preferences, and on either path native code is told the outcome once.
 */
package app.billing;

import android.content.SharedPreferences;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeResponseListener;
import com.e1c.mobile.inappbilling.InAppPurchaseManagerImpl;

public final class ConsumeCallback implements ConsumeResponseListener {
  public final InAppPurchaseManagerImpl manager;
  
  public final String sku;
  
  public final void onConsumeResponse(BillingResult billingResult, String purchaseToken)
  {
    InAppPurchaseManagerImpl manager = this.manager;
    String sku = this.sku;
    long nativePointer;
    boolean success;
    if (billingResult.getResponseCode() == 0)
    {
      SharedPreferences.Editor editor = manager.ownedPurchasesPrefs.edit();
      editor.remove(sku);
      // commit writes synchronously, so the removal is stored before native code hears of success.
      editor.commit();
      nativePointer = manager.nativePointer;
      success = true;
    }
    else
    {
      nativePointer = manager.nativePointer;
      success = false;
    }
    InAppPurchaseManagerImpl.NativeFinishConsume(nativePointer, success);
  }

  public ConsumeCallback(InAppPurchaseManagerImpl manager, String sku)
  {
    this.manager = manager;
    this.sku = sku;
  }
}
