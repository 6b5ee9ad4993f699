/*
 * Runs the Samsung async tasks against local TV servers (Tizen at TIZEN, H/J at HJ) and a hosts
 * server, all started once for the class and stopped afterwards together with Ssdp. Each task is
 * an anonymous subclass whose onPostExecute, and onPostHot for app lists, stores what it gets in
 * an AtomicReference or in Loaded. The tests only construct each task; await then idles the main
 * looper until the callback has stored a value. The device-info check, PIN pairing on H/J, both
 * app-list loaders and opening an app are covered.
 */
package com.elvitec.universalremote.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.samsung.struct.str_samsung_tv;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import standin.Ssdp;
import standin.hosts.Hosts;
import standin.samsung.SamsungTv;

/** The Samsung tasks against the stand-in TVs (127.0.0.20 Tizen, .21 H/J) and the hosts stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SamsungAsyncTest {
    private static final String TIZEN = "127.0.0.20";
    private static final String HJ = "127.0.0.21";

    @BeforeClass
    public static void startStandIns() throws Exception {
        Hosts.start();
        SamsungTv.start();
    }

    @AfterClass
    public static void stopStandIns() {
        SamsungTv.stop();
        Hosts.stop();
        Ssdp.stop();
    }

    /** Runs the main looper until the task's callback has given a value (30 s at most). */
    private static <T> T await(Supplier<T> result) throws InterruptedException {
        // At most 600 rounds of 50 ms, 30 s of real time: each round runs the main looper's due
        // tasks, and the sleep lets the task's own work reach the server. Returns null if nothing
        // came.
        for (int i = 0; i < 600 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return result.get();
    }

    @Test
    public void tvInfoRecognisesTheSamsungTv() throws Exception {
        AtomicReference<str_samsung_tv> info = new AtomicReference<>();
        new AsyncGetSamsungTvInfo(TIZEN) {
            @Override
            public void onPostExecute(str_samsung_tv tvInfo) {
                info.set(tvInfo);
            }
        };
        str_samsung_tv tv = await(info::get);
        assertTrue(tv.isSamsung());
        assertEquals(TIZEN, tv.getIp());
        assertTrue(tv.getDevice().isTokenAuthSupport());
        assertEquals("GB", tv.getDevice().getCountryCode());

        // Cleared so that await waits for the second task instead of returning the first result at
        // once.
        info.set(null);
        new AsyncGetSamsungTvInfo("127.0.0.22") {
            @Override
            public void onPostExecute(str_samsung_tv tvInfo) {
                info.set(tvInfo);
            }
        };
        // An address that is neither Samsung server; the result must be non-null with isSamsung
        // false.
        assertFalse(await(info::get).isSamsung());
    }

    private static Object[] helloServer(String pin, String clientId) throws InterruptedException {
        AtomicReference<Object[]> result = new AtomicReference<>();
        // The callback packs errorCode, sessionId and key into one array in that order.
        new AsyncHelloServer("7", HJ, pin, clientId) {
            @Override
            public void onPostExecute(int errorCode, String sessionId, String key) {
                result.set(new Object[]{errorCode, sessionId, key});
            }
        };
        return await(result::get);
    }

    @Test
    public void pinPairingEndsWithSessionIdAndKey() throws Exception {
        AtomicReference<String> pinAnswer = new AtomicReference<>();
        new AsyncRequestPin(HJ) {
            @Override
            public void onPostExecute(String equipmentId) {
                // A null equipment id is mapped to "shown" so that await sees a non-null value;
                // the assert expects exactly that null answer.
                pinAnswer.set(equipmentId == null ? "shown" : equipmentId);
            }
        };
        assertEquals("shown", await(pinAnswer::get));
        // The server exposes the PIN it displays, so the test can answer with it.
        String pin = SamsungTv.at(HJ).getPin();
        assertNotNull(pin);

        // Adds one modulo 10000 and pads to four digits, so the wrong PIN always differs and keeps
        // its format: 0042 gives 0043, 9999 gives 0000.
        String wrongPin = String.format("%04d", (Integer.parseInt(pin) + 1) % 10000);
        Object[] refused = helloServer(wrongPin, "client-1");
        // Error code 1 and no key for the wrong PIN; each attempt uses its own client id.
        assertEquals(1, refused[0]);
        assertNull(refused[2]);

        Object[] paired = helloServer(pin, "client-2");
        assertEquals(0, paired[0]);
        // The session id need only parse as an integer, and the key must decode from Base64 to 16
        // bytes.
        Integer.parseInt((String) paired[1]);
        assertEquals(16, Base64.decode((String) paired[2], Base64.DEFAULT).length);
    }

    @Test
    public void appsListsWhatTheTvHasInstalled() throws Exception {
        Loaded loaded = new Loaded();
        new AsyncGetSamsungApps(RuntimeEnvironment.getApplication(), 1L, TIZEN, "UE43TU7100", "GB", false) {
            @Override
            public void onPostExecute(List<str_app_data_item> apps) {
                loaded.done(apps);
            }

            @Override
            public void onPostHot(List<str_app_data_item> apps) {
                loaded.posted(apps);
            }
        };
        // names() waits until onPostExecute has run, so posted holds every list sent before it.
        List<String> apps = loaded.names();
        assertFalse(loaded.posted.isEmpty());
        loaded.assertPostedListsStayAsPosted();
        assertTrue(apps.contains("Spotify"));
        assertTrue(apps.contains("Plex"));
        // Absent names are checked as well, so a loader that adds apps the TV doesn't report would
        // fail.
        assertFalse(apps.contains("Twitch"));
        assertFalse(apps.contains("ZDFmediathek"));
    }

    /**
     * An H/J TV with no country but a model for one, loaded twice as the apps screen does: each app
     * is listed once, and a list already posted to the screen stays as it was posted.
     */
    @Test
    public void hjAppsAreListedOnceAndPostedListsStayAsPosted() throws Exception {
        for (int run = 0; run < 2; run++) {
            Loaded loaded = new Loaded();
            // Each run builds its own Loaded, so nothing from the first load carries into the
            // second.
            new AsyncGetSamsungAppsHJ(RuntimeEnvironment.getApplication(), 2L, HJ, "UE40HU6900FXZA", null, false) {
                @Override
                public void onPostExecute(List<str_app_data_item> apps) {
                    loaded.done(apps);
                }

                @Override
                public void onPostHot(List<str_app_data_item> apps) {
                    loaded.posted(apps);
                }
            };
            List<String> apps = loaded.names();
            assertTrue(apps.contains("Netflix"));
            // The set and the list have the same size only if no name occurs twice.
            assertEquals(new HashSet<>(apps).size(), apps.size());
            loaded.assertPostedListsStayAsPosted();
        }
    }

    /** What an app-list loader reports: each list it posts while it works, and the names it ends with. */
    private static class Loaded {
        /**
         * Each entry pairs a posted list with its size when posted, so a later change to the same
         * list object shows up.
         */
        final List<Object[]> posted = new ArrayList<>();
        final AtomicReference<List<String>> names = new AtomicReference<>();

        void posted(List<str_app_data_item> apps) {
            posted.add(new Object[]{apps, apps.size()});
        }

        void done(List<str_app_data_item> apps) {
            List<String> list = new ArrayList<>();
            for (str_app_data_item app : apps) list.add(app.getName());
            names.set(list);
        }

        List<String> names() throws InterruptedException {
            return await(names::get);
        }

        /** A list posted while the TV is still being asked stays as it was posted. */
        void assertPostedListsStayAsPosted() {
            // A loader that adds to a list after posting it makes the current size differ from the
            // stored one.
            for (Object[] list : posted) assertEquals(list[1], ((List<?>) list[0]).size());
        }
    }

    @Test
    public void openAppStartsItOnTheTv() throws Exception {
        new AsyncOpenSamsungApp(TIZEN, "3201606009684", "Spotify");
        // Checked on the server: await polls the TV's running app until it is the id sent.
        assertEquals("3201606009684", await(() -> SamsungTv.at(TIZEN).getRunningApp()));
    }
}
