// Stand-in for RevenueCat billing (com.revenuecat:purchases), which is not served here: a length of time
// (a free trial's), as a count of days.
package com.revenuecat.purchases.models;

public class Period {
    private final int value;

    public Period(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
