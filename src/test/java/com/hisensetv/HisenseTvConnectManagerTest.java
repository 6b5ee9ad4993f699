/*
 * Drives HisenseTvConnectManager directly against the HisenseTv server: pairing with the shown or
 * a wrong code, pairing when the server is down, then a control session with keys, the app list
 * with its icons saved in PreferencesHisense, and launching an app. The manager's callbacks come
 * through a main-looper handler, so await runs that looper until an AtomicReference is set. Each
 * test gets a fresh server and manager; tearDown disconnects, cancels pairing and stops HisenseTv
 * and Ssdp.
 */
package com.hisensetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.core.AppInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.str_tv;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import standin.Ssdp;
import standin.hisense.HisenseTv;

/** Pairing and control of the stand-in VIDAA TV, called as WorkerUniversalTV calls the manager. */
@RunWith(RobolectricTestRunner.class)
public class HisenseTvConnectManagerTest {
    /**
     * Callbacks posted here run only while the test runs the main looper, as await does.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final str_tv tv = new str_tv(1, HisenseTv.HOST, null, "Hisense VIDAA TV", "VIDAA stand-in", str_tv.DeviceType.TYPE_HISENSE, new ConnectableDevice());
    private HisenseTvConnectManager manager;

    @Before
    public void setUp() throws Exception {
        HisenseTv.start();
        manager = new HisenseTvConnectManager(RuntimeEnvironment.getApplication(), handler);
    }

    @After
    public void tearDown() {
        manager.controlDisconnect();
        manager.pairingCancel();
        HisenseTv.stop();
        Ssdp.stop();
    }

    /** Runs the main looper until the value is there (30 s at most). */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // 1200 rounds of 25 ms is 30 s; if the value never comes, the caller gets null.
        for (int i = 0; i < 1200 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        return value.get();
    }

    private Boolean pair(boolean rightCode) throws InterruptedException {
        AtomicReference<Boolean> result = new AtomicReference<>();
        manager.pairingStart(tv, "Phone", (success, savedTv) -> result.set(success));
        String code = await(HisenseTv::code);
        // A wrong code is the shown one plus 1, wrapped at 10000 and padded to four digits: "0427"
        // becomes "0428" and "9999" becomes "0000", so it never matches a four-digit code.
        manager.pairingSecret(rightCode ? code : String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        await(result::get);
        // Cancelling after each result ends that session, so the next pair starts a new one.
        manager.pairingCancel();
        return result.get();
    }

    @Test
    public void pairingTakesTheShownCodeOnly() throws Exception {
        // The wrong code comes first: once the right code is taken, the TV knows the phone and
        // shows no code, so no code would come for a wrong attempt after it.
        assertFalse(pair(false));
        assertTrue(pair(true));
        // A TV that knows the phone shows no code and takes it at once.
        AtomicReference<Boolean> again = new AtomicReference<>();
        manager.pairingStart(tv, "Phone", (success, savedTv) -> again.set(success));
        assertTrue(await(again::get));
        assertNull(HisenseTv.code());
    }

    @Test
    public void pairingFailsWhenTheTvDoesNotAnswer() throws Exception {
        // The server is stopped before pairing starts, so the callback has to report failure, not
        // stay silent.
        HisenseTv.stop();
        AtomicReference<Boolean> result = new AtomicReference<>();
        manager.pairingStart(tv, "Phone", (success, savedTv) -> result.set(success));
        assertFalse(await(result::get));
    }

    @Test
    public void keysAppListAndLaunchReachThePairedTv() throws Exception {
        assertTrue(pair(true));
        AtomicBoolean connected = new AtomicBoolean();
        AtomicReference<List<str_hisense_app>> apps = new AtomicReference<>();
        manager.controlStart(tv, "Phone", new HisenseTvConnectManager.ControlInterface() {
            @Override
            public void onConnected(str_tv savedTv) {
                connected.set(true);
            }

            @Override
            public void onDisconnected(str_tv savedTv) {
            }

            @Override
            public void onApps(str_tv savedTv, List<str_hisense_app> list) {
                apps.set(list);
            }
        }, handler);
        // false is mapped to null so await keeps running the looper until onConnected is called.
        await(() -> connected.get() ? true : null);
        assertTrue(manager.isConnected());

        manager.sendKey("KEY_VOLUMEUP");
        assertEquals("KEY_VOLUMEUP", await(HisenseTv::lastKey));

        manager.getApps();
        assertEquals("Netflix", await(apps::get).get(0).getName());
        // The icon for app id "1" is saved as a PNG data URI.
        assertTrue(new PreferencesHisense(RuntimeEnvironment.getApplication()).getIcon("1").startsWith("data:image/png;base64,"));

        // As UtilsTvApps.getHisenseVidaaApps stores it for the app grid.
        AppInfo appInfo = new AppInfo();
        appInfo.setId(apps.get().get(1).getAppId());
        // runApp gets the second app as Gson JSON in the app link, and the TV then shows it as its
        // current app.
        appInfo.setAppLink(new Gson().toJson(apps.get().get(1)));
        manager.runApp(appInfo);
        assertEquals("YouTube", await(HisenseTv::currentApp));
    }
}
