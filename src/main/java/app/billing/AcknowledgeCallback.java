package app.billing;

import android.content.SharedPreferences;

import com.android.billingclient.api.SkuDetails;
import com.e1c.mobile.inappbilling.InAppPurchaseManagerImpl;

import e.a.a.a.BillingResult;

public final class AcknowledgeCallback {
  public final InAppPurchaseManagerImpl manager;
  
  public final String sku;
  
  public final void onAcknowledgeResponse(BillingResult billingResult)
  {
    InAppPurchaseManagerImpl manager = this.manager;
    String sku = this.sku;
    // On success, the pending entry for this sku is replaced with an acknowledged record. All
    // edits are committed together before native code is notified.
    if (billingResult.a == 0)
    {
      SkuDetails details = manager.getSkuDetails(sku);
      SharedPreferences.Editor editor = manager.purchasePrefs.edit();
      editor.remove(sku);
      manager.writePurchase(editor, details.b(), null, false);
      editor.commit();
      InAppPurchaseManagerImpl.NativeFinishAcknowledge(manager.nativePointer, true);
    }
    else
    {
      InAppPurchaseManagerImpl.NativeFinishConsume(manager.nativePointer, false);
    }
  }

  public AcknowledgeCallback(InAppPurchaseManagerImpl manager, String sku)
  {
    this.manager = manager;
    this.sku = sku;
  }
}
