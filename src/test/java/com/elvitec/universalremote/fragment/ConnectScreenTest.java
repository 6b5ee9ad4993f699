/*
 * Drives the wizard in ActivityConnect under Robolectric, with StandIns started once before the
 * class and stopped after it. One test waits for each expected TV name to appear in
 * CONNECT_RECYCLER. The other picks WEBOS, copies the PIN that WebOs.tv() reports into the PIN
 * field, and checks the saved and current device. pairWebOs is static and package-visible, and
 * returns the ActivityController once the done panel shows.
 */
package com.elvitec.universalremote.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.connectsdk.str_tv;
import com.elvitec.PreferencesDevices.PrefDevices;
import com.elvitec.universalremote.AppHost;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.activity.ActivityConnect;
import com.elvitec.universalremote.activity.ActivityMain;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.StandIns;
import standin.lg.WebOs;

/** The wizard's last page (FragmentConnect3) against the stand-in TVs: find, pick, pair. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class ConnectScreenTest extends ScreenTestBase {
    /**
     * This must equal the row's whole text, since find compares a TextView's full text and not
     * part of it.
     */
    static final String WEBOS = "[LG] webOS TV OLED55C1";

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    @Test
    public void theFoundTvsAreListed() throws Exception {
        Activity connect = start(ActivityConnect.class, null);
        for (String name : new String[]{"Living Room Roku TV", "Bedroom Roku Stick", WEBOS, "Stand-in Android TV"}) {
            // Each name gets its own waitFor with its own 20 s limit, so a timeout message names
            // the first TV that never showed.
            waitFor(name + " in the list", () -> find(connect.findViewById(R.id.CONNECT_RECYCLER), name) != null);
        }
    }

    /** Pick the webOS TV, type the PIN the TV shows, Next: the TV is saved and current. */
    @Test
    public void aWebOsTvPairedWithItsPinIsSavedAndCurrent() throws Exception {
        // Only the activity is used here; the controller that pairWebOs returns is dropped.
        Activity connect = pairWebOs().get();
        str_tv current = preferences.getCurrentDevice();
        assertEquals(WEBOS, current.getName());
        assertEquals(str_tv.DeviceType.TYPE_WEBOS, current.getType());
        // There is one USER entry, so pairing added the TV once.
        assertEquals(1, preferences.getDevices(PrefDevices.USER).size());
        tap(connect.findViewById(R.id.CONNECT_DONE), connect.getString(R.string.connect_done_button));
        // The shadow records the intent that Done started instead of launching it, so the next
        // started activity can be read here.
        assertEquals(ActivityMain.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
    }

    /** The wizard as a user goes through it with the webOS stand-in; returns on its done panel. */
    static ActivityController<? extends Activity> pairWebOs() throws Exception {
        // the user has allowed exact alarms, which the wizard asks for first (system settings)
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // This calls AppHost.start directly rather than start(), because the caller gets the
        // controller and not only the activity.
        ActivityController<? extends Activity> controller = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), ActivityConnect.class));
        Activity connect = controller.get();
        View list = connect.findViewById(R.id.CONNECT_RECYCLER);
        waitFor("the webOS TV in the list", () -> find(list, WEBOS) != null);
        tap(list, WEBOS);
        // Both conditions are needed: the panel can show before WebOs.tv().pin() has a value, and
        // the next line reads the PIN from there.
        waitFor("the PIN panel and the TV's PIN", () -> connect.findViewById(R.id.CONNECT_PIN).isShown() && WebOs.tv().pin() != null);
        ((EditText) connect.findViewById(R.id.CONNECT_PIN_CODE)).setText(WebOs.tv().pin());
        // The button is clicked by id with performClick, not found by its text through tap.
        connect.findViewById(R.id.CONNECT_PIN_NEXT).performClick();
        waitFor("the done panel", () -> connect.findViewById(R.id.CONNECT_DONE).isShown());
        return controller;
    }
}
