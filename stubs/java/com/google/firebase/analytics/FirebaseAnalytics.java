/*
 * Plain stand-in for Firebase Analytics (an analytics service that can't be had here): the members
 * util/Logs calls; logEvent only writes the event to logcat.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Activity activity) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }

    public static class Event {
        public static final String PURCHASE = "purchase";
    }

    public static class Param {
        public static final String CURRENCY = "currency";
        public static final String ITEM_NAME = "item_name";
        public static final String PRICE = "price";
    }
}
