/*
 * Turns an ISO-8601 style period string into a localized, wide-form day count using PrettyTime in
 * the default locale. On API 26 and above, java.time parses the string; older devices use a regex
 * reader instead. Both paths count a year as 365 days.
 */
package com.elvitec.universalremote.util;

import android.os.Build;

import java.time.Period;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.time4j.CalendarUnit;
import net.time4j.PrettyTime;
import net.time4j.format.TextWidth;

public class PeriodCompat {

    /*
        Structure = P + [n] + Y/W/D

        Y = (n) * 365
        W = (n) * 7
        D = n

        NOTE: This does not contemplate T = time nor PnM = Months
    */

    private static final String REGEX = "^P((\\d+)Y)?((\\d+)W)?((\\d+)D)?";



    public static String getDays(String period) {

        int days = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Period.parse folds weeks into days at seven each, and months are left out of the
            // sum.
            Period parsed = Period.parse(period);
            days = parsed.getYears() * 365 + parsed.getDays();
        } else {
            days = getDaysCompat(period);
        }

        return PrettyTime.of(Locale.getDefault()).print(days, CalendarUnit.DAYS, TextWidth.WIDE);
    }



    private static int getDaysCompat(String period) {
        final Pattern pattern = Pattern.compile(REGEX);
        final Matcher matcher = pattern.matcher(period);

        int days = 0;

        // The start anchor allows at most one match, so input not starting with P yields 0.
        // Example: "P1Y2W3D" gives 365 + 14 + 3 = 382.
        while (matcher.find() ) {
            if (matcher.group(1) != null) {
                days += (Integer.parseInt(matcher.group(2)) * 365);
            }
            if (matcher.group(3) != null) {
                days += (Integer.parseInt(matcher.group(4)) * 7);
            }
            if (matcher.group(5) != null) {
                days += Integer.parseInt(matcher.group(6));
            }
        }

        return days;
    }

}
