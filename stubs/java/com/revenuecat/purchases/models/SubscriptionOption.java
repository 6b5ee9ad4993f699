// Stand-in for RevenueCat billing (com.revenuecat:purchases), which is not served here: one way to
// subscribe to a product (here, the one with a free trial).
package com.revenuecat.purchases.models;

public class SubscriptionOption {
    private final PricingPhase freePhase;

    public SubscriptionOption(PricingPhase freePhase) {
        this.freePhase = freePhase;
    }

    public PricingPhase getFreePhase() {
        return freePhase;
    }
}
