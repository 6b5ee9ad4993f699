package com.elvitec.universalremote.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.str_tv;
import com.elvitec.PreferencesDevices.PrefDevices;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.activity.ActivityMain;
import com.elvitec.universalremote.common.CommonParam;
import com.google.android.gms.ads.AdView;
import com.google.android.ump.ConsentInformation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;

/** The premium screen against the billing stand-in, and the main screen with the ads and consent stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PremiumAndAdsTest extends ScreenTestBase {

    @Before
    public void saveTv() {
        preferences.setDevices(Collections.singletonList(new str_tv(1, "127.0.0.50", null, "Hisense VIDAA TV", "VIDAA",
                str_tv.DeviceType.TYPE_HISENSE, new ConnectableDevice())), PrefDevices.USER);
        preferences.setCurrent(1, false);
    }

    /** Choose the yearly package and buy: the store ends it cancelled, premium stays off, the screen stays. */
    @Test
    public void aCancelledPurchaseLeavesPremiumOff() throws Exception {
        Activity main = start(ActivityMain.class, CommonParam.PARAM_OPEN_PREMIUM);
        main.findViewById(R.id.PREMIUM_YEARLY).performClick();
        Button buy = main.findViewById(R.id.PREMIUM_OK);
        assertEquals(main.getString(R.string.premium_subscribe), buy.getText().toString());
        buy.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(ShadowLog.getLogsForTag("FragmentPremium").get(0).msg.endsWith("userCancelled: true"));
        assertFalse(preferences.getPremium());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNotNull(shown(main, FragmentPremium.class));
    }

    /**
     * Consent is not required and no ad fills: no form shows, the banner stays empty and the
     * interstitial the remote's keys ask for is not shown (the keys themselves: ScreensTest).
     */
    @Test
    public void noAdFillsAndConsentIsNotRequired() throws Exception {
        ActivityMain main = start(ActivityMain.class, null);
        idle();
        assertEquals(ConsentInformation.ConsentStatus.NOT_REQUIRED, preferences.getConsentStatus());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, ((AdView) ((ViewGroup) main.findViewById(R.id.MAIN_ADS)).getChildAt(0)).getChildCount());
        assertFalse(main.showAds());
        idle();
        assertFalse(main.showAds());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNotNull(shown(main, FragmentMainRemote.class));
    }
}
