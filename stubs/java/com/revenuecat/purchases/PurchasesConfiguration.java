// Stand-in for RevenueCat billing (com.revenuecat:purchases), which is not served here: the app's
// settings for Purchases.configure.
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {
    final String apiKey;

    private PurchasesConfiguration(String apiKey) {
        this.apiKey = apiKey;
    }

    public static class Builder {
        private final String apiKey;

        public Builder(Context context, String apiKey) {
            this.apiKey = apiKey;
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration(apiKey);
        }
    }
}
