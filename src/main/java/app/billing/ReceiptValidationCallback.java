/*
 * Receives purchase history and reports to native code whether a purchase is in history, as
 * decided by the manager.
 */
package app.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.e1c.mobile.inappbilling.InAppPurchaseManagerImpl;

import java.util.List;

public final class ReceiptValidationCallback implements PurchaseHistoryResponseListener {
  public final InAppPurchaseManagerImpl manager;
  
  public final void onPurchaseHistoryResponse(BillingResult billingResult, List purchaseHistory)
  {
    InAppPurchaseManagerImpl manager = this.manager;
    // response code 0 means OK
    if (billingResult.getResponseCode() == 0 && purchaseHistory != null)
    {
      // On failure or a null list the earlier stored history is kept, and the native call below
      // still reports a result from it.
      manager.purchaseHistory = purchaseHistory;
    }
    InAppPurchaseManagerImpl.NativeReceiptValidationFinish(manager.nativePointer, manager.isPurchaseInHistory());
  }

  public ReceiptValidationCallback(InAppPurchaseManagerImpl manager)
  {
    this.manager = manager;
  }
}
