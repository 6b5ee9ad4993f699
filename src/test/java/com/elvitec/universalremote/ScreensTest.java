/*
 * Drives the app in Robolectric through AppHost, from the launcher intent or from intents built
 * here, and checks which activity and fragment each path ends on, saving a screenshot of each
 * screen it checks. Phone tests use the class's 360dp qualifiers; the tablet test overrides them
 * with TABLET. saveTv stores one device as the current one before any test that needs the main
 * screen. run advances the main looper in 20 ms steps so delayed posts and the worker's replies
 * arrive, and screen waits 300 ms of looper time before it checks a fragment and shoots it.
 */
package com.elvitec.universalremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.str_tv;
import com.elvitec.CommandUniversal;
import com.elvitec.PreferencesDevices.PrefDevices;
import com.elvitec.universalremote.activity.ActivityConnect;
import com.elvitec.universalremote.activity.ActivityMain;
import com.elvitec.universalremote.common.CommonParam;
import com.elvitec.universalremote.common.CommonService;
import com.elvitec.universalremote.fragment.FragmentConnect1;
import com.elvitec.universalremote.fragment.FragmentConnect2;
import com.elvitec.universalremote.fragment.FragmentConnect3;
import com.elvitec.universalremote.fragment.FragmentMain;
import com.elvitec.universalremote.fragment.FragmentMainApps;
import com.elvitec.universalremote.fragment.FragmentMainContent;
import com.elvitec.universalremote.fragment.FragmentMainRemote;
import com.elvitec.universalremote.fragment.FragmentMainTablet;
import com.elvitec.universalremote.fragment.FragmentPremium;
import com.elvitec.universalremote.fragment.FragmentSettings;
import com.elvitec.universalremote.fragment.FragmentSettingsDebug;
import com.elvitec.universalremote.fragment.FragmentSettingsDevices;
import com.elvitec.universalremote.fragment.ScreenTestBase;
import com.elvitec.universalremote.ui.TouchImageView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * The app from its launcher icon, and each of its screens on a phone and on a tablet, opened the
 * ways the app opens them; every screen's screenshot is written under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest extends ScreenTestBase {
    /**
     * Landscape 1280x800dp at mdpi with a smallest width of 800dp; only everyScreenOpensOnATablet
     * uses it.
     */
    private static final String TABLET = "sw800dp-w1280dp-h800dp-land-mdpi";

    // No stand-in is started here: this class runs in a sandbox of its own (native graphics), whose
    // copies of the stand-ins would find their ports taken by the other sandbox's; the screens open
    // without a TV answering.

    @Test
    public void startWithNoTvSavedEndsInTheTutorial() throws Exception {
        // next gives the launched activity 5 s to move on by itself and returns null if it
        // doesn't, which fails the cast check below.
        ActivityController<? extends Activity> connect = AppHost.next(AppHost.launch(), Duration.ofSeconds(5));
        assertTrue(connect.get() instanceof ActivityConnect);
        assertNotNull(shown(connect.get(), FragmentConnect1.class));
    }

    @Test
    public void startWithTvSavedAndUnpaidEndsInTheMainScreen() throws Exception {
        // Saving a device before launch is the only difference from the test above, and it turns
        // the end screen from ActivityConnect into ActivityMain.
        saveTv();
        ActivityController<? extends Activity> main = AppHost.next(AppHost.launch(), Duration.ofSeconds(5));
        assertTrue(main.get() instanceof ActivityMain);
        assertNotNull(shown(main.get(), FragmentMain.class));
    }

    /** A key button and a swipe up on the trackpad, once the worker listens. */
    @Test
    public void remoteKeysGoToTheWorker() throws Exception {
        saveTv();
        Activity main = AppHost.start(new Intent(app, ActivityMain.class)).get();
        // Waits up to 5 s of looper time for the base class's workerListens before any key is
        // pressed.
        assertTrue(run(5000, this::workerListens));
        main.findViewById(R.id.MAIN_HOME).performClick();
        RelativeLayout pad = main.findViewById(R.id.MAIN_PAD);
        View trackPad = null;
        // Keeps the last TouchImageView among the pad's children; with none, trackPad stays null
        // and the dispatch below throws.
        for (int i = 0; i < pad.getChildCount(); i++) {
            trackPad = pad.getChildAt(i) instanceof TouchImageView ? pad.getChildAt(i) : trackPad;
        }
        // A press at y 300 and a release at y 100, 100 ms later, is a 200 px upward swipe, which
        // the assert below expects to arrive as KEY_UP.
        trackPad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0));
        trackPad.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 200, 100, 0));
        // keySent scans every CMD_KEY intent sent so far, so the order of HOME and UP doesn't
        // matter.
        assertTrue(run(3000, () -> keySent(CommandUniversal.KEY_HOME) && keySent(CommandUniversal.KEY_UP)));

        // a held volume key whose touch the system cancels stops repeating
        View volumeDown = main.findViewById(R.id.MAIN_VOLUME_DOWN);
        volumeDown.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A CANCEL with no UP, as the system sends when it takes a touch away.
        volumeDown.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        // A condition that never holds just lets 2 s of looper time pass, time for any repeat of
        // the held key to be posted.
        run(2000, () -> false);
        // Exactly one VOLDOWN: the press itself, with no repeat after the cancel.
        assertEquals(1, toWorker(CommonService.CMD_KEY).stream().filter(intent -> intent.getSerializableExtra(CommonService.P_KEY) == CommandUniversal.KEY_VOLDOWN).count());
    }

    @Test
    public void everyScreenOpensOnAPhone() throws Exception {
        // The wizard runs before any device is saved; the device saved after it lets the main
        // screen open on the remote tab.
        wizard("phone");
        saveTv();
        ActivityMain main = main(null, FragmentMainRemote.class, "phone-remote");
        BottomNavigationView navigation = main.findViewById(R.id.MAIN_NAVIGATION);
        navigation.setSelectedItemId(R.id.NAV_APPS);
        screen(main, FragmentMainApps.class, "phone-apps");
        navigation.setSelectedItemId(R.id.NAV_CONTENT);
        screen(main, FragmentMainContent.class, "phone-media");
        settings("phone");
    }

    @Test
    @Config(qualifiers = TABLET)
    public void everyScreenOpensOnATablet() throws Exception {
        wizard("tablet");
        saveTv();
        ActivityMain main = main(null, FragmentMainTablet.class, "tablet-remote-apps");
        // a resize puts a banner for the new width in place of the old one
        View tablet = shown(main, FragmentMainTablet.class).getView();
        View container = (View) tablet.getParent();
        // Shrinking the container by 100 px and growing it back gives two width changes; MAIN_ADS
        // must still hold a single child, so each new banner replaced the old one.
        container.layout(0, 0, container.getWidth() - 100, container.getHeight());
        container.layout(0, 0, container.getWidth() + 100, container.getHeight());
        assertEquals(1, ((ViewGroup) tablet.findViewById(R.id.MAIN_ADS)).getChildCount());
        assertNotNull(shown(main, FragmentMainRemote.class));
        assertNotNull(shown(main, FragmentMainApps.class));
        // On the tablet the media screen opens from the MAIN_CONTENT button, not from bottom
        // navigation as on the phone.
        main.findViewById(R.id.MAIN_CONTENT).performClick();
        screen(main, FragmentMainContent.class, "tablet-media");
        settings("tablet");
    }

    /** The wizard's three pages, the tutorial's Next buttons moving it on. */
    private void wizard(String device) throws Exception {
        // PARAM_TUTORIAL set to true opens the connect activity as the tutorial, on its first
        // page.
        Activity connect = AppHost.start(new Intent(app, ActivityConnect.class).putExtra(CommonParam.PARAM_TUTORIAL, true)).get();
        screen(connect, FragmentConnect1.class, device + "-wizard-1");
        ((ActivityConnect) connect).nextPage();
        screen(connect, FragmentConnect2.class, device + "-wizard-2");
        ((ActivityConnect) connect).nextPage();
        screen(connect, FragmentConnect3.class, device + "-wizard-3");
        connect.finish();
    }

    /** Settings, devices, debug and premium, as the main screen opens them from its intent. */
    private void settings(String device) throws Exception {
        // on a tablet, inside FragmentSettingsTablet
        screen(main(CommonParam.PARAM_OPEN_SETTINGS, FragmentSettings.class, null), FragmentSettings.class, device + "-settings");
        // main, with no name, only checks the fragment; screen then waits and shoots it. Premium
        // is shot inside main because its activity is needed for the price check.
        screen(main(CommonParam.PARAM_OPEN_DEVICES, FragmentSettingsDevices.class, null), FragmentSettingsDevices.class, device + "-devices");
        screen(main(CommonParam.PARAM_OPEN_DEBUG, FragmentSettingsDebug.class, null), FragmentSettingsDebug.class, device + "-debug");
        ActivityMain main = main(CommonParam.PARAM_OPEN_PREMIUM, FragmentPremium.class, device + "-premium");
        // the billing stand-in's offering, with its prices
        assertEquals("$2.99", ((TextView) main.findViewById(R.id.PREMIUM_MONTHLY_PRICE)).getText().toString());
    }

    /**
     * Starts a new ActivityMain, with the extra set to true when it isn't null; a name also makes
     * it wait, check and shoot through screen, and in every case it asserts the fragment is shown.
     */
    private ActivityMain main(String extra, Class<? extends Fragment> fragment, String name) throws Exception {
        Intent intent = new Intent(app, ActivityMain.class);
        if (extra != null) {
            intent.putExtra(extra, true);
        }
        ActivityMain main = (ActivityMain) AppHost.start(intent).get();
        if (name != null) {
            screen(main, fragment, name);
        }
        assertNotNull(shown(main, fragment));
        return main;
    }

    private void screen(Activity activity, Class<? extends Fragment> fragment, String name) throws Exception {
        // A false condition makes run idle for exactly 300 ms, 15 steps of 20 ms, so fragment
        // transactions settle before the check.
        run(300, () -> false);
        assertNotNull(fragment.getSimpleName() + " not shown", shown(activity, fragment));
        AppHost.show(activity, name);
    }

    private void saveTv() {
        // The device's first argument is 1, the same value setCurrent is given below.
        str_tv tv = new str_tv(1, "127.0.0.50", null, "Hisense VIDAA TV", "VIDAA stand-in", str_tv.DeviceType.TYPE_HISENSE,
                new ConnectableDevice());
        preferences.setDevices(Collections.singletonList(tv), PrefDevices.USER);
        preferences.setCurrent(1, false);
    }

    private boolean keySent(CommandUniversal key) {
        // True when any CMD_KEY intent sent to the worker so far carries this key in P_KEY.
        return toWorker(CommonService.CMD_KEY).stream().anyMatch(intent -> key == intent.getSerializableExtra(CommonService.P_KEY));
    }

    /** Runs the main looper in step with the clock until the condition holds or the time is up. */
    private static boolean run(long millis, BooleanSupplier condition) {
        // The condition is tested before each step, so one that already holds returns true at once
        // without idling; each step moves the looper clock 20 ms and sleeps 20 ms of real time for
        // background threads.
        for (long t = 0; !condition.getAsBoolean(); t += 20) {
            // The limit counts looper time: millis 300 allows 15 steps, and the call returns false
            // when t reaches 300.
            if (t >= millis) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt during the sleep fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        return true;
    }
}
