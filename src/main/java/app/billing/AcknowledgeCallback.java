/*
 * Handles the billing library's reply to acknowledging one purchase, named by the sku given at
 * construction, and reports success or failure to native code through the manager's pointer.
 */
package app.billing;

import android.content.SharedPreferences;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.e1c.mobile.inappbilling.InAppPurchaseManagerImpl;

public final class AcknowledgeCallback implements AcknowledgePurchaseResponseListener {
  public final InAppPurchaseManagerImpl manager;
  
  public final String sku;
  
  public final void onAcknowledgePurchaseResponse(BillingResult billingResult)
  {
    InAppPurchaseManagerImpl manager = this.manager;
    String sku = this.sku;
    // Code 0 is OK: the sku is removed from owned purchases and the prefs are rewritten using the
    // type from its cached details, committed synchronously before native code is told.
    if (billingResult.getResponseCode() == 0)
    {
      SkuDetails details = manager.getSkuDetails(sku);
      SharedPreferences.Editor editor = manager.ownedPurchasesPrefs.edit();
      editor.remove(sku);
      manager.putPurchasesToEditor(editor, details.getType(), null, false);
      editor.commit();
      InAppPurchaseManagerImpl.NativeFinishAcknowledge(manager.nativePointer, true);
    }
    else
    {
      InAppPurchaseManagerImpl.NativeFinishAcknowledge(manager.nativePointer, false);
    }
  }

  public AcknowledgeCallback(InAppPurchaseManagerImpl manager, String sku)
  {
    this.manager = manager;
    this.sku = sku;
  }
}
