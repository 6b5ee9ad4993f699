// Stand-in for RevenueCat billing (com.revenuecat:purchases), which is not served here: a phase of a
// subscription (here, its free trial) and how long it lasts.
package com.revenuecat.purchases.models;

public class PricingPhase {
    private final Period billingPeriod;

    public PricingPhase(Period billingPeriod) {
        this.billingPeriod = billingPeriod;
    }

    public Period getBillingPeriod() {
        return billingPeriod;
    }
}
