// Stand-in for RevenueCat billing (com.revenuecat:purchases), which is not served here: the kinds of package
// the paywall shows.
package com.revenuecat.purchases;

public enum PackageType {
    MONTHLY,
    ANNUAL,
    LIFETIME
}
