package com.elvitec.universalremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elvitec.universalremote.activity.ActivitySplash;
import com.elvitec.universalremote.common.CommonBroadcast;
import com.revenuecat.purchases.Purchases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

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

    /** A splash recreated while it waits, as a rotation does, opens the next screen once. */
    @Test
    public void aRecreatedSplashOpensTheNextScreenOnce() {
        Robolectric.buildActivity(ActivitySplash.class).setup().recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        int opened = 0;
        while (shadowOf(app).getNextStartedActivity() != null) {
            opened++;
        }
        assertEquals(1, opened);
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
