package com.elvitec.universalremote.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.connectsdk.roku.str_roku_info;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Ssdp;
import standin.roku.Roku;

@RunWith(RobolectricTestRunner.class)
public class ApiRokuTest {
    @BeforeClass
    public static void startRokus() {
        Roku.start();
    }

    @AfterClass
    public static void stopRokus() {
        Roku.stop();
        Ssdp.stop();
    }

    /** The wizard and the settings tell a Roku TV from a stick by its device-info. */
    @Test
    public void deviceInfoTellsTvFromStick() {
        str_roku_info tv = ApiRoku.getRokuInfo("127.0.0.10");
        assertTrue(tv.isTv());
        assertFalse(tv.isStick());
        str_roku_info stick = ApiRoku.getRokuInfo("127.0.0.11");
        assertFalse(stick.isTv());
        assertTrue(stick.isStick());
        // nothing answers there: the worker keeps its placeholder
        assertNull(ApiRoku.getRokuInfo("127.0.0.1"));
    }
}
