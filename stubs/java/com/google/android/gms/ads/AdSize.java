// Stand-in for the AdMob SDK: a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /** Height of the standard banner, used for the anchored adaptive one too. */
    private static final int BANNER_HEIGHT = 50;

    private AdSize() {
    }

    public int getHeight() {
        return BANNER_HEIGHT;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
