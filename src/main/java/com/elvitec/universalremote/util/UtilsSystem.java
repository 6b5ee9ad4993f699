/*
 * Colours an activity's status bar and navigation bar, and uses WindowCompat's insets controller
 * to pick light or dark bar icons to suit the colour.
 */
package com.elvitec.universalremote.util;

import android.app.Activity;
import android.view.Window;

import androidx.core.view.WindowCompat;

public class UtilsSystem {

    /**
     * Colours the status bar. isLight asks for dark icons, readable on a light colour.
     */
    public static void setStatusBarColor(Activity activity, int color, boolean isLight) {
        Window window = activity.getWindow();
        window.setStatusBarColor(color);
        // The colour and the icon appearance are set separately, so a light colour passed with
        // isLight false keeps light icons on it.
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightStatusBars(isLight);
    }

    /**
     * Works like setStatusBarColor for the navigation bar: isLight asks for dark navigation
     * buttons.
     */
    public static void setNavigationBarColor(Activity activity, int color, boolean isLight) {
        Window window = activity.getWindow();
        window.setNavigationBarColor(color);
        WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightNavigationBars(isLight);
    }
}
