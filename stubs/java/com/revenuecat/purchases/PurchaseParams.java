// Stand-in for RevenueCat billing (com.revenuecat:purchases), which is not served here: what to buy, and
// from which screen. The stand-in sells nothing, so it keeps neither.
package com.revenuecat.purchases;

import android.app.Activity;

public class PurchaseParams {
    private PurchaseParams() {
    }

    public static class Builder {
        public Builder(Activity activity, Package packageToPurchase) {
        }

        public PurchaseParams build() {
            return new PurchaseParams();
        }
    }
}
