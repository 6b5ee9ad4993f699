// Stand-in for RevenueCat billing (com.revenuecat:purchases), which is not served here: a set of packages
// offered together.
package com.revenuecat.purchases;

import java.util.List;

public class Offering {
    private final String identifier;
    private final List<Package> availablePackages;

    Offering(String identifier, List<Package> availablePackages) {
        this.identifier = identifier;
        this.availablePackages = availablePackages;
    }

    public List<Package> getAvailablePackages() {
        return availablePackages;
    }
}
