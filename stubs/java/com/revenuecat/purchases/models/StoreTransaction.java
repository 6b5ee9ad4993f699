// Stand-in for RevenueCat billing (com.revenuecat:purchases), which is not served here: a completed
// purchase. The stand-in completes none, so none is ever made.
package com.revenuecat.purchases.models;

public class StoreTransaction {
    private StoreTransaction() {
    }
}
