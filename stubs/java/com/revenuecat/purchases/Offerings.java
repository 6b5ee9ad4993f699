// Stand-in for RevenueCat billing (com.revenuecat:purchases), which is not served here: the offerings by
// identifier.
package com.revenuecat.purchases;

import java.util.Map;

public class Offerings {
    private final Map<String, Offering> all;

    Offerings(Map<String, Offering> all) {
        this.all = all;
    }

    public Map<String, Offering> getAll() {
        return all;
    }
}
