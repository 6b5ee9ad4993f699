package com;

import android.os.Build;

/**
 * Helpers shared by the TV protocols.
 */
public class Utils {

    /**
     * The phone's name as the TVs show it, e.g. "Google Pixel 7": the manufacturer, capitalised,
     * then the model, unless the model already starts with the manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (s.length() == 0) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
