// Stand-in for RevenueCat billing (com.revenuecat:purchases), which is not served here: what to buy, and
// from which screen.
package com.revenuecat.purchases;

import android.app.Activity;

public class PurchaseParams {
    final Package packageToPurchase;

    private PurchaseParams(Package packageToPurchase) {
        this.packageToPurchase = packageToPurchase;
    }

    public static class Builder {
        private final Package packageToPurchase;

        public Builder(Activity activity, Package packageToPurchase) {
            this.packageToPurchase = packageToPurchase;
        }

        public PurchaseParams build() {
            return new PurchaseParams(packageToPurchase);
        }
    }
}
