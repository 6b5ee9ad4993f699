// Stand-in for RevenueCat billing (com.revenuecat:purchases), which is not served here: the ways to
// subscribe to a product; null for a one-time product.
package com.revenuecat.purchases.models;

public class SubscriptionOptions {
    private final SubscriptionOption freeTrial;

    public SubscriptionOptions(SubscriptionOption freeTrial) {
        this.freeTrial = freeTrial;
    }

    /** Null when the product has no free trial. */
    public SubscriptionOption getFreeTrial() {
        return freeTrial;
    }
}
