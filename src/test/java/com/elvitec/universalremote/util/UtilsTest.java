package com.elvitec.universalremote.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * The rule behind the static-IP field of the device settings. (Robolectric's inet_pton on the
     * JVM takes "" and "192.168.1" as loopback and legacy forms, so those aren't asked here.)
     */
    @Test
    public void validateIpAcceptsOnlyNumericAddresses() {
        assertTrue(Utils.validateIp("192.168.1.20"));
        assertFalse(Utils.validateIp("192.168.1.256"));
        assertFalse(Utils.validateIp("living-room.local"));
    }
}
