// Stand-in for RevenueCat billing (com.revenuecat:purchases), which is not served here. It answers
// UNPAID: the customer has no active entitlement, a purchase always ends cancelled and a restore finds
// nothing. The offerings can be shown: the "default" offering holds a monthly and a yearly subscription,
// each with a 7-day free trial, and a lifetime product, with their prices. Only a test's own call,
// setPaidForTests, makes the customer paid. Callbacks come on the main thread, as the SDK delivers them.
package com.revenuecat.purchases;

import android.os.Handler;
import android.os.Looper;

import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.models.Period;
import com.revenuecat.purchases.models.Price;
import com.revenuecat.purchases.models.PricingPhase;
import com.revenuecat.purchases.models.StoreProduct;
import com.revenuecat.purchases.models.SubscriptionOption;
import com.revenuecat.purchases.models.SubscriptionOptions;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class Purchases {
    static final String ENTITLEMENT = "premium";
    static final String LIFETIME = "premium_lifetime";

    private static volatile Purchases sharedInstance;
    private static volatile boolean paidForTests;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Purchases() {
    }

    public static Purchases configure(PurchasesConfiguration configuration) {
        sharedInstance = new Purchases();
        return sharedInstance;
    }

    public static Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("Purchases.configure has not been called");
        }
        return sharedInstance;
    }

    /** For tests only: true gives the customer the lifetime product (premium), false takes it away. */
    public static void setPaidForTests(boolean paid) {
        paidForTests = paid;
    }

    public void getOfferings(ReceiveOfferingsCallback callback) {
        mainHandler.post(() -> callback.onReceived(offerings()));
    }

    public void getCustomerInfo(ReceiveCustomerInfoCallback callback) {
        mainHandler.post(() -> callback.onReceived(customerInfo()));
    }

    /** Nothing was bought here, so the restore finds only what a test set. */
    public void restorePurchases(ReceiveCustomerInfoCallback callback) {
        mainHandler.post(() -> callback.onReceived(customerInfo()));
    }

    /** Nothing can be bought: the purchase ends as if the user cancelled it in the store's sheet. */
    public void purchase(PurchaseParams params, PurchaseCallback callback) {
        mainHandler.post(() -> callback.onError(
                new PurchasesError("Purchase cancelled: nothing can be bought here (billing stand-in)"), true));
    }

    private static CustomerInfo customerInfo() {
        Map<String, EntitlementInfo> active = paidForTests
                ? Collections.singletonMap(ENTITLEMENT, new EntitlementInfo(LIFETIME, null))
                : Collections.<String, EntitlementInfo>emptyMap();
        return new CustomerInfo(new EntitlementInfos(active), Collections.<String, Date>emptyMap());
    }

    private static Offerings offerings() {
        SubscriptionOptions trial = new SubscriptionOptions(new SubscriptionOption(new PricingPhase(new Period(7))));
        Offering offering = new Offering(Arrays.asList(
                new Package(PackageType.MONTHLY,
                        new Product("premium_monthly", "Premium, monthly", new Price(2_990_000L, "USD"), trial)),
                new Package(PackageType.ANNUAL,
                        new Product("premium_yearly", "Premium, yearly", new Price(19_990_000L, "USD"), trial)),
                new Package(PackageType.LIFETIME,
                        new Product(LIFETIME, "Premium, for life", new Price(39_990_000L, "USD"), null))));
        return new Offerings(Collections.singletonMap("default", offering));
    }

    private static final class Product implements StoreProduct {
        private final String id;
        private final String description;
        private final Price price;
        private final SubscriptionOptions subscriptionOptions;

        Product(String id, String description, Price price, SubscriptionOptions subscriptionOptions) {
            this.id = id;
            this.description = description;
            this.price = price;
            this.subscriptionOptions = subscriptionOptions;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public Price getPrice() {
            return price;
        }

        @Override
        public SubscriptionOptions getSubscriptionOptions() {
            return subscriptionOptions;
        }
    }
}
