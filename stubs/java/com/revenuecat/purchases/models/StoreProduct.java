// Stand-in for RevenueCat billing (com.revenuecat:purchases), which is not served here: a product of the
// store.
package com.revenuecat.purchases.models;

public interface StoreProduct {
    String getId();

    String getDescription();

    Price getPrice();

    /** Null for a one-time (lifetime) product. */
    SubscriptionOptions getSubscriptionOptions();
}
