// Stand-in for RevenueCat billing (com.revenuecat:purchases), which is not served here: an entitlement and
// the product that grants it.
package com.revenuecat.purchases;

import java.util.Date;

public class EntitlementInfo {
    private final String productIdentifier;
    private final Date expirationDate;

    EntitlementInfo(String productIdentifier, Date expirationDate) {
        this.productIdentifier = productIdentifier;
        this.expirationDate = expirationDate;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    /** Null for a lifetime purchase. */
    public Date getExpirationDate() {
        return expirationDate;
    }
}
