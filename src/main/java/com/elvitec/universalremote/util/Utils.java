/*
 * Converts between sp, dp and pixels using the display metrics of the Context it holds. Static
 * helpers also check IP address text and reduce text to a plain Latin string of letters and
 * digits.
 */
package com.elvitec.universalremote.util;

import android.content.Context;
import android.net.InetAddresses;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;

import com.ibm.icu.text.Transliterator;

public class Utils {

    private final Context context;

    public Utils(Context context) {
        this.context = context;
    }

    public float spToPx(float sp) {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp,
            this.context.getResources().getDisplayMetrics()
        );
    }

    public float dipToPixels(float dipValue) {
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    public float pixToDip(float pixValue) {
        DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();

        // densityDpi / 160 is the scale factor. At 480 dpi it is 3, so 300 px gives 100 dp.
        return pixValue / (metrics.densityDpi / 160f);
    }

    public static boolean validateIp(String server) {
        // From API 29 the platform address parser decides and below that a regex pattern decides,
        // so the accepted forms depend on the device's API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return InetAddresses.isNumericAddress(server);
        }

        return Patterns.IP_ADDRESS.matcher(server).matches();
    }

    public static String convertCyrillic(String text) {
        if (text == null) {
            return "";
        }

        // Plus and ampersand are spelled out first because the transliterator's last step removes
        // every character that is not a letter or digit.
        String result = text.replace("+", "plus");
               result = result.replace("&", "and");
        try {
            // Text is converted to Latin script, NFD splits accented letters into a base letter
            // and a combining mark, and Remove drops the marks, spaces and punctuation. If this
            // throws, the text is returned with only the replacements.
            Transliterator tr = Transliterator.getInstance(
                "Any-Latin; NFD; [^\\p{Alnum}] Remove"
            );
            result = tr.transliterate(result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
