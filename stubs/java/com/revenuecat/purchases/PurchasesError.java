// Stand-in for RevenueCat billing (com.revenuecat:purchases), which is not served here: why a call failed.
package com.revenuecat.purchases;

public class PurchasesError {
    private final String message;

    PurchasesError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
