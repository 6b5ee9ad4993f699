package com.connectsdk.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTvTest {
    /**
     * The worker sorts a found TV by these rules: a model name that doesn't start with letters
     * (or can't be split) is no Samsung; else the letter at index 4 picks the protocol (A-F old,
     * H/J the H/J pairing, others 2016+).
     */
    @Test
    public void modelNamesPickTheSamsungProtocol() {
        assertTrue(UtilsTv.isSamsungTv("UE40ES6300SXXN"));
        assertEquals("E", UtilsTv.modelId("UE40ES6300SXXN"));
        assertTrue(UtilsTv.isSamsungTv("UE48H6200AWXXH"));
        assertEquals("H", UtilsTv.modelId("UE48H6200AWXXH"));
        assertTrue(UtilsTv.isSamsungTv("UN55TU7000FXZA"));
        assertEquals("T", UtilsTv.modelId("UN55TU7000FXZA"));

        assertFalse(UtilsTv.isSamsungTv("55UN7300PUC"));
        assertFalse(UtilsTv.isSamsungTv("Roku Ultra"));
        assertEquals("0", UtilsTv.modelId("QE5"));
    }

    /** The 2020 naming: the letters after the size, plus a T or TS suffix after the series. */
    @Test
    public void modelId2020ReadsTheYearLetters() {
        assertEquals("TU", UtilsTv.modelId2020("UN55TU7000FXZA"));
        assertEquals("QTS", UtilsTv.modelId2020("QN65Q90TSAFXZA"));
        assertEquals("0", UtilsTv.modelId2020("UE55MU6120"));
    }
}
