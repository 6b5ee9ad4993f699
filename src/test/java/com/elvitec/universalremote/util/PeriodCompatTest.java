package com.elvitec.universalremote.util;

import static org.junit.Assert.assertEquals;

import net.time4j.CalendarUnit;
import net.time4j.PrettyTime;
import net.time4j.format.TextWidth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PeriodCompatTest {

    /** A year counts 365 days on every API level, as the parser for older devices counts it. */
    @Test
    public void yearsCountAs365DaysEach() {
        assertEquals(PrettyTime.of(Locale.getDefault()).print(368, CalendarUnit.DAYS, TextWidth.WIDE), PeriodCompat.getDays("P1Y3D"));
    }
}
