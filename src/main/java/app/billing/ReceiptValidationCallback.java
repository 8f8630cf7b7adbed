package app.billing;

import com.e1c.mobile.inappbilling.InAppPurchaseManagerImpl;

import e.a.a.a.BillingResult;
import e.a.a.a.PurchaseHistoryResponseListener;

import java.util.List;

public final class ReceiptValidationCallback implements PurchaseHistoryResponseListener {
  public final InAppPurchaseManagerImpl manager;
  
  public final void onReceiptValidated(BillingResult billingResult, List purchaseHistory)
  {
    InAppPurchaseManagerImpl manager = this.manager;
    // response code 0 means OK
    if (billingResult.getResponseCode() == 0 && purchaseHistory != null)
    {
      manager.purchaseHistory = purchaseHistory;
    }
    InAppPurchaseManagerImpl.NativeReceiptValidationFinish(manager.nativePointer, manager.isPurchaseInHistory());
  }

  public ReceiptValidationCallback(InAppPurchaseManagerImpl manager)
  {
    this.manager = manager;
  }
}
