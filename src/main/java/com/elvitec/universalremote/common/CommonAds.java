/*
 * Keeps the subscription key and the ad unit identifiers as static strings.
 */
package com.elvitec.universalremote.common;

import com.dexprotector.annotations.StringEncryption;

public class CommonAds {
    @StringEncryption
    public static final String RECAT = "goog_YOUR_REVENUECAT_API_KEY";
    /**
     * The ad ids are not final and can be replaced at runtime; RECAT is final.
     */
    @StringEncryption
    public static String ADMOB_PUB = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
    @StringEncryption
    public static String ADMOB_BANNER = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    @StringEncryption
    public static String ADMOB_INTERSTITIAL = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    @StringEncryption
    public static String ADMOB_APP_OPEN = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
}
