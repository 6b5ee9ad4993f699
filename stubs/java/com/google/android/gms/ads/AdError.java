// Stand-in for the AdMob SDK (com.google.android.gms:play-services-ads), which is not served here:
// a failure reported to the app's ad callbacks. Only what the app uses.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError(" + code + ", " + message + ")";
    }
}
