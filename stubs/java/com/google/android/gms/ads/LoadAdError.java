// Stand-in for the AdMob SDK (com.google.android.gms:play-services-ads): the failure of an ad load.
// The stand-in never fills a request: every load ends in "no fill" (AdMob's code 3).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
