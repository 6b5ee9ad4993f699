/*
 * Reads RevenueCat CustomerInfo to decide whether any entitlement is active, and to find an
 * expiration date for one or two product ids. The activity result is logged under the
 * PurchaseUtils tag.
 */
package com.elvitec.universalremote.util;

import android.util.Log;

import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.EntitlementInfo;

import java.util.Date;
import java.util.Map;

public class PurchaseUtils {
    private static final String TAG = "PurchaseUtils";

    public static boolean isPurchaseActive(CustomerInfo customerInfo) {
        // Active only when customerInfo exists and its map of active entitlements is non-empty,
        // whatever product those entitlements belong to.
        final boolean isActive = !(customerInfo == null || customerInfo.getEntitlements().getActive().isEmpty());
        Log.i(TAG, isActive ? "customerInfo ACTIVE" : "customerInfo NOT ACTIVE: " + (customerInfo == null ? " customerInfo = null" : " customerInfo exist"));
        return isActive;
    }

    public static Date getInfo(CustomerInfo customerInfo, String purchaseID, String purchaseID2) {
        Date date = null;
        if (customerInfo == null) return date;

        Map<String, EntitlementInfo> entitlementInfoMap = customerInfo.getEntitlements().getActive();
        // An active entitlement for either product id wins. A null expiration date is reported as
        // the current time.
        for (Map.Entry<String, EntitlementInfo> entry : entitlementInfoMap.entrySet()) {
            EntitlementInfo entitlementInfo = entry.getValue();
            String productIdentifier = entitlementInfo.getProductIdentifier();
            if (productIdentifier.equals(purchaseID)) {
                return entitlementInfo.getExpirationDate() == null ? new Date(System.currentTimeMillis()) : entitlementInfo.getExpirationDate();
            } else if (productIdentifier.equals(purchaseID2)) {
                return entitlementInfo.getExpirationDate() == null ? new Date(System.currentTimeMillis()) : entitlementInfo.getExpirationDate();
            }
        }

        // Otherwise falls back to the per-product expiration map and accepts a date only if it is
        // still in the future. Null is returned when neither product qualifies.
        Date date1 = customerInfo.getAllExpirationDatesByProduct().get(purchaseID);
        if (date1 != null && date1.getTime() > System.currentTimeMillis()) {
            return date1;
        } else if (purchaseID2 != null) {
            Date date2 = customerInfo.getAllExpirationDatesByProduct().get(purchaseID2);
            if (date2 != null && date2.getTime() > System.currentTimeMillis()) {
                return date2;
            }
        }

        return date;
    }
}
