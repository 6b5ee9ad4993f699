package com.elvitec.universalremote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elvitec.universalremote.common.CommonBroadcast;
import com.revenuecat.purchases.Purchases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTvTest {
    private final AppTv app = (AppTv) RuntimeEnvironment.getApplication();

    /** Premium is what billing answers, whatever was stored before: unpaid clears it, paid sets it. */
    @Test
    public void premiumFollowsTheBillingAnswer() {
        app.getPreferences().setPremium(true);
        app.purchaseRestore();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(app.getPreferences().getPremium());
        Purchases.setPaidForTests(true);
        try {
            app.purchaseRestore();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(app.getPreferences().getPremium());
        } finally {
            Purchases.setPaidForTests(false);
        }
    }

    /** The offerings fetched at the start are kept, and the paywall is told that they arrived. */
    @Test
    public void offeringsReachThePaywall() {
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.getOfferings().getAll().get("default"));
        boolean told = false;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            told |= CommonBroadcast.CMD_PURCHASES_PAYWALL.equals(intent.getStringExtra(CommonBroadcast.COMMAND));
        }
        assertTrue(told);
    }
}
