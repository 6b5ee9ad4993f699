// Stand-in for RevenueCat billing (com.revenuecat:purchases), which is not served here: the answer to
// Purchases.getCustomerInfo and Purchases.restorePurchases.
package com.revenuecat.purchases.interfaces;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.PurchasesError;

public interface ReceiveCustomerInfoCallback {
    void onReceived(CustomerInfo customerInfo);

    void onError(PurchasesError error);
}
