package com.elvitec.universalremote.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class UtilsScreen {

    /**
     * A tablet whose long side is at most 1.4 times its short side (4:3 and squarer), where both
     * orientations are usable.
     */
    public static boolean isTabletSq(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        return shortSide > 0 && longSide <= shortSide * 1.4f;
    }

    /**
     * Width of the screen in pixels, in the current orientation.
     */
    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }
}
