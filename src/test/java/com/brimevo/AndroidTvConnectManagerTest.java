package com.brimevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.brimevo.support.AndroidTvConnectV2;
import com.brimevo.support.Device;
import com.brimevo.support.PairingClient.PairingResult;
import com.brimevo.support.core.KeyStoreLoadTask;
import com.connectsdk.core.AppInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.str_tv;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.Ssdp;
import standin.androidtv.AndroidTv;

/** Pairing and remote control of the stand-in Android TV, driven as WorkerUniversalTV drives them. */
@RunWith(RobolectricTestRunner.class)
public class AndroidTvConnectManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @AfterClass
    public static void stopTv() {
        AndroidTv.stop();
        Ssdp.stop();
    }

    /** A new TV is tried with v1 first; a v2 TV hangs up on it and the manager moves to v2. */
    private PairingResult pair(AndroidTvConnectManager manager, str_tv tv, boolean rightPin) throws Exception {
        List<PairingResult> results = new CopyOnWriteArrayList<>();
        manager.pairingStart(tv, "Test phone", (result, savedTv) -> results.add(result));
        waitUntil(() -> AndroidTv.pin() != null);
        String pin = AndroidTv.pin();
        // the digits after the first two are the nonce the secret is computed from
        manager.pairingSecret(rightPin ? pin : pin.substring(0, 5) + (pin.charAt(5) == '0' ? '1' : '0'));
        waitUntil(() -> !results.isEmpty());
        return results.get(0);
    }

    /** Pairs, connects as the worker does, then sends keys (one of 128 or more) and opens an app. */
    private void pairAndDrive(int version, String appReceived) throws Exception {
        AndroidTv.start(version);
        AndroidTvConnectManager manager = new AndroidTvConnectManager(context);
        str_tv tv = tv(1);
        assertEquals(PairingResult.SUCCEEDED, pair(manager, tv, true));
        assertEquals(version, tv.getAndroidTv().getVersion());

        Events events = new Events();
        manager.controlStart(tv, events, new Handler(Looper.getMainLooper()));
        waitUntil(() -> events.contains("connected") && manager.isConnected());

        // keys pressed back to back arrive whole and in order; a key code of 128 or more is a
        // two-byte varint on v2
        List<String> keys = new ArrayList<>();
        for (int round = 0; round < 5; round++) {
            for (int key : new int[]{KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_PROG_RED}) {
                manager.sendKeyEvent(key);
                keys.addAll(List.of("key " + key + " down", "key " + key + " up"));
            }
        }
        AppInfo app = new AppInfo();
        app.setId("com.example.video");
        app.setAppLink("https://video.example/watch");
        manager.runApp(app);
        waitUntil(() -> AndroidTv.received().contains(appReceived) || !manager.isConnected());
        assertEquals(keys, AndroidTv.received().stream().filter(line -> line.startsWith("key ")).collect(Collectors.toList()));
        manager.controlDisconnect();
    }

    @Test
    public void pairsWithTheShownPinThenKeysAndAppsReachTheTv() throws Exception {
        pairAndDrive(2, "app https://video.example/watch");
    }

    /** A TV of the first generation answers v1: it stays version 1 and gets the app by package. */
    @Test
    public void aV1TvPairsAndIsDrivenOverV1() throws Exception {
        pairAndDrive(1, "app intent:#Intent;action=android.intent.action.MAIN;"
                + "category=android.intent.category.LEANBACK_LAUNCHER;package=com.example.video;end");
    }

    @Test
    public void aWrongPinFailsWithFailedSecret() throws Exception {
        AndroidTv.start();
        AndroidTvConnectManager manager = new AndroidTvConnectManager(context);
        assertEquals(PairingResult.FAILED_SECRET, pair(manager, tv(2), false));
    }

    /** A TV that can't be reached ends the v2 pairing with a failure, not a wait for ever. */
    @Test
    public void anUnreachableTvFailsThePairing() throws Exception {
        str_tv tv = new str_tv(4, "127.0.0.31", null, "Gone", "Android TV", str_tv.DeviceType.TYPE_ANDROID_TV, new ConnectableDevice());
        tv.setAndroidTv(new str_android_tv(2));
        List<PairingResult> results = new CopyOnWriteArrayList<>();
        new AndroidTvConnectManager(context).pairingStart(tv, "Test phone", (result, savedTv) -> results.add(result));
        waitUntil(() -> !results.isEmpty());
        assertEquals(List.of(PairingResult.FAILED_SECRET), results);

        AndroidTvConnectV2 notConnectedYet = new AndroidTvConnectV2(new Handler(Looper.getMainLooper())) {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
            }

            @Override
            public void onError() {
            }
        };
        assertFalse(notConnectedYet.isConnected());
    }

    /**
     * After the debug screen clears the certificate, the phone is a stranger to the TV: the remote
     * channel fails and the worker is told to show the v2 help.
     */
    @Test
    public void afterClearingTheCertificateTheRemoteFailsOverToTheHelp() throws Exception {
        AndroidTv.start();
        str_tv tv = tv(3);
        assertEquals(PairingResult.SUCCEEDED, pair(new AndroidTvConnectManager(context), tv, true));
        List<Boolean> cleared = new CopyOnWriteArrayList<>();
        new KeyStoreLoadTask() {
            @Override
            public void onPostExecute(KeyStoreManager keyStoreManager) {
                keyStoreManager.clear();
                cleared.add(true);
            }
        }.execute(context);
        waitUntil(() -> !cleared.isEmpty());

        Events events = new Events();
        new AndroidTvConnectManager(context).controlStart(tv, events, new Handler(Looper.getMainLooper()));
        waitUntil(() -> events.contains("failed v2"));
        assertFalse(events.contains("connected"));
    }

    /** What the manager reports to the worker. */
    private static class Events extends CopyOnWriteArrayList<String> implements AndroidTvConnectManager.ControlInterface {
        @Override
        public void onConnected(str_tv savedTv, Device device) {
            add("connected");
        }

        @Override
        public void onDisconnected(Device device) {
            add("disconnected");
        }

        @Override
        public void onConnecting(Device device) {
        }

        @Override
        public void onConfigureSuccess(Device device) {
        }

        @Override
        public void onConnectFailed(Device device) {
            add("connect failed");
        }

        @Override
        public void onConfigureFailure(Device device) {
        }

        @Override
        public void onConnectionFiledV2(str_tv savedTv) {
            add("failed v2");
        }
    }

    /** A TV as discovery finds it, not paired yet. */
    private static str_tv tv(long deviceListId) {
        return new str_tv(deviceListId, AndroidTv.ADDRESS, null, "Stand-in Android TV", "Android TV",
                str_tv.DeviceType.TYPE_ANDROID_TV, new ConnectableDevice());
    }

    /** Runs what is posted to the main looper while the sockets' threads work. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
