// Stand-in for RevenueCat billing (com.revenuecat:purchases), which is not served here: the app's
// settings for Purchases.configure. The stand-in reaches no store, so it keeps none of them.
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {
    private PurchasesConfiguration() {
    }

    public static class Builder {
        public Builder(Context context, String apiKey) {
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration();
        }
    }
}
