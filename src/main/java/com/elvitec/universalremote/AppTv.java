/*
 * Sets up the app-wide objects once per process and keeps the latest billing results in fields
 * that screens read through the getters. onCreate configures billing before either request, and
 * both answers arrive asynchronously. Until their callbacks run, getOfferings and getCustomerInfo
 * return null. The one customerInfoCallback serves both the start-up fetch and purchaseRestore, so
 * a restore updates the premium preference the same way.
 */
package com.elvitec.universalremote;

import android.app.Application;
import android.util.Log;

import com.elvitec.universalremote.common.CommonAds;
import com.elvitec.universalremote.common.CommonBroadcast;
import com.elvitec.universalremote.util.Preferences;
import com.elvitec.universalremote.util.PurchaseUtils;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;

import net.time4j.android.ApplicationStarter;

/**
 * The application: shared preferences, the app-open ad manager and billing. Premium is the
 * preference set from the customer's billing state each time it arrives; the offerings are kept for
 * the paywall, which is told when they arrive.
 */
public class AppTv extends Application {

    private static final String TAG = "AppTv";

    private Preferences preferences;
    private AppOpenManager appOpenManager;
    private Offerings offerings;
    private CustomerInfo customerInfo;

    /**
     * Kept as a field so purchaseRestore can reuse it. It writes to preferences, which onCreate
     * creates before any request that could call it back.
     */
    private final ReceiveCustomerInfoCallback customerInfoCallback = new ReceiveCustomerInfoCallback() {
        @Override
        public void onReceived(CustomerInfo info) {
            customerInfo = info;
            preferences.setPremium(PurchaseUtils.isPurchaseActive(info));
        }

        @Override
        public void onError(PurchasesError error) {
            // On failure only a log line is written; customerInfo and the premium preference keep
            // their previous values.
            Log.i(TAG, "customer info: " + error.getMessage());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // PrettyTime (the paywall's trial length) needs time4j's resources
        ApplicationStarter.initialize(this, true);
        preferences = new Preferences(this);
        appOpenManager = new AppOpenManager(this);

        // Must run before the getSharedInstance calls below, which use the instance that configure
        // sets up.
        Purchases.configure(new PurchasesConfiguration.Builder(this, CommonAds.RECAT).build());
        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
            @Override
            public void onReceived(Offerings received) {
                offerings = received;
                // Broadcast so that an open paywall can reload now that getOfferings has something
                // to return.
                CommonBroadcast.purchasePaywall(AppTv.this);
            }

            @Override
            public void onError(PurchasesError error) {
                // A failed fetch leaves offerings null, and no broadcast is sent.
                Log.i(TAG, "offerings: " + error.getMessage());
            }
        });
        Purchases.getSharedInstance().getCustomerInfo(customerInfoCallback);
    }

    public Preferences getPreferences() {
        return preferences;
    }

    public AppOpenManager getAppOpenManager() {
        return appOpenManager;
    }

    public Offerings getOfferings() {
        return offerings;
    }

    public CustomerInfo getCustomerInfo() {
        return customerInfo;
    }

    public void purchaseRestore() {
        Purchases.getSharedInstance().restorePurchases(customerInfoCallback);
    }
}
