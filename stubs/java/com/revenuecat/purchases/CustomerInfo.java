// Stand-in for RevenueCat billing (com.revenuecat:purchases), which is not served here: what the customer
// owns. Unpaid unless a test set it paid (Purchases.setPaidForTests): no active entitlement, no expiry dates.
package com.revenuecat.purchases;

import java.util.Date;
import java.util.Map;

public class CustomerInfo {
    private final EntitlementInfos entitlements;
    private final Map<String, Date> allExpirationDatesByProduct;

    CustomerInfo(EntitlementInfos entitlements, Map<String, Date> allExpirationDatesByProduct) {
        this.entitlements = entitlements;
        this.allExpirationDatesByProduct = allExpirationDatesByProduct;
    }

    public EntitlementInfos getEntitlements() {
        return entitlements;
    }

    public Map<String, Date> getAllExpirationDatesByProduct() {
        return allExpirationDatesByProduct;
    }
}
