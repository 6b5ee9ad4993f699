package com.amazon_adb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.str_tv;
import com.elvitec.AppUniversal;
import com.elvitec.universalremote.util.Preferences;
import com.elvitec.universalremote.util.UtilsTvApps;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.Ssdp;
import standin.firetv.FireTv;
import standin.hosts.Hosts;

@RunWith(RobolectricTestRunner.class)
public class AdbUtilsTest {

    @BeforeClass
    public static void startTv() throws Exception {
        FireTv.start();
        Hosts.start();
    }

    @AfterClass
    public static void stopTv() {
        Hosts.stop();
        FireTv.stop();
        Ssdp.stop();
    }

    /**
     * Pairing as the worker runs it: connect, the TV asks to allow the app's key (the one the
     * wizard shows), checkConfirm fails until the user allows it and succeeds after; a later
     * connect gets in with the allowed key, and a key and an app launch reach the TV.
     */
    @Test
    public void pairThenKeyAndAppLaunchReachTheTv() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdbUtils adb = new AdbUtils(context, new Handler(Looper.getMainLooper()));
        AtomicBoolean connected = new AtomicBoolean();
        adb.connect("Fire TV", FireTv.ADDRESS, () -> connected.set(true));
        await(FireTv::isAsking);

        AtomicReference<String> result = new AtomicReference<>();
        adb.checkConfirm(callback(result));
        await(() -> result.get() != null);
        assertTrue(result.get(), result.get().startsWith("fail"));
        assertTrue(!adb.isConnected());

        assertEquals(AdbUtils.getPublicKey(context), FireTv.allow());
        await(connected::get);
        result.set(null);
        adb.checkConfirm(callback(result));
        await(() -> result.get() != null);
        assertEquals("ok AFTMM", result.get().trim());
        assertTrue(adb.isConnected());

        // The saved TV later: the allowed key connects at once, with no prompt.
        adb.disconnect();
        connected.set(false);
        adb.connect("Fire TV", FireTv.ADDRESS, () -> connected.set(true));
        await(connected::get);
        assertTrue(!FireTv.isAsking());
        adb.sendKey(22);
        adb.openApp("com.netflix.ninja");
        await(() -> FireTv.keys().contains(22) && FireTv.activities().contains("com.netflix.ninja"));
        adb.destroy();
    }

    /**
     * The app list as the worker loads it on connect: the Fire TV catalogue, each app marked
     * installed when the TV lists its package.
     */
    @Test
    public void amazonAppsAreMarkedInstalledFromTheTvPackages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdbUtils adb = new AdbUtils(context, new Handler(Looper.getMainLooper()));
        AtomicBoolean connected = new AtomicBoolean();
        adb.connect("Fire TV", FireTv.ADDRESS, () -> connected.set(true));
        await(FireTv::isAsking);
        FireTv.allow();
        await(connected::get);

        Preferences preferences = new Preferences(context);
        str_tv tv = new str_tv(7, FireTv.ADDRESS, "", "Fire TV", "AFTMM", str_tv.DeviceType.TYPE_AMAZON_ADB, new ConnectableDevice());
        AtomicBoolean refreshed = new AtomicBoolean();
        UtilsTvApps.getAmazonApps(context, adb, preferences, tv, () -> refreshed.set(true));
        await(refreshed::get);
        Map<String, Boolean> installed = new HashMap<>();
        for (AppUniversal app : preferences.getApps(7)) {
            installed.put(app.getAppInfo().getId(), app.getAppInfo().isInstall());
        }
        assertEquals(Boolean.TRUE, installed.get("com.netflix.ninja"));
        assertEquals(Boolean.FALSE, installed.get("com.disney.disneyplus"));
        adb.destroy();
    }

    static AdbUtils.AdbCallback callback(AtomicReference<String> result) {
        return new AdbUtils.AdbCallback() {
            @Override
            public void onSuccess(String output) {
                result.set("ok " + output);
            }

            @Override
            public void onFail(String error) {
                result.set("fail " + error);
            }
        };
    }

    /** Runs the main looper's posted work until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
