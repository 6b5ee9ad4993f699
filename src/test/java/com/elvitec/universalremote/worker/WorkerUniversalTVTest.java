package com.elvitec.universalremote.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.connectsdk.str_tv;
import com.elvitec.AppUniversal;
import com.elvitec.CommandUniversal;
import com.elvitec.PreferencesDevices.PrefDevices;
import com.elvitec.universalremote.common.CommonBroadcast;
import com.elvitec.universalremote.common.CommonService;
import com.elvitec.universalremote.util.Preferences;
import com.elvitec.universalremote.util.UtilsWorker;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StandIns;
import standin.dlna.Renderer;
import standin.firetv.FireTv;
import standin.lg.WebOs;
import standin.roku.Roku;

/**
 * The worker as the screens and the widget drive it: commands in through CommonService (and
 * WidgetReceiver), answers out through CommonBroadcast, the stand-in TVs on the other side.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerUniversalTVTest {
    private Context context;
    private Preferences preferences;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> added = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start();
    }

    @AfterClass
    public static void stopStandIns() {
        StandIns.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        preferences = new Preferences(context);
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().build(),
                WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS);
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                events.add(intent.getStringExtra(CommonBroadcast.COMMAND));
                if (CommonBroadcast.TV_ADD.equals(intent.getStringExtra(CommonBroadcast.COMMAND))) {
                    added.add(intent.getStringExtra(CommonBroadcast.P_UUID));
                }
            }
        }, new IntentFilter(CommonBroadcast.ACTION_CONNECT), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        if (workerListens()) {
            CommonService.serviceDisconnect(context);
            waitFor("the worker to stop", () -> !workerListens());
        }
    }

    @Test
    public void findListsTheStandInTvs() {
        startWorkerAndFind();
        for (str_tv.DeviceType type : new str_tv.DeviceType[]{str_tv.DeviceType.TYPE_ROKU, str_tv.DeviceType.TYPE_WEBOS,
                str_tv.DeviceType.TYPE_NETCAST, str_tv.DeviceType.TYPE_ANDROID_TV, str_tv.DeviceType.TYPE_AMAZON_ADB,
                str_tv.DeviceType.TYPE_HISENSE, str_tv.DeviceType.TYPE_TIZEN_NEW}) {
            found(type, null);
        }
        assertTrue(events.contains(CommonBroadcast.TV_FOUND));
        waitFor("the DLNA TV in the list to assign", () -> !preferences.getDevices(PrefDevices.DLNA).isEmpty());
    }

    @Test
    public void rokuTvPairedIsSavedAndTakesKeys() {
        str_tv roku = pairRokuTv();
        assertEquals(roku.getUuid(), preferences.getCurrentDevice().getUuid());
        int before = Roku.tv().received().size();
        openRemote();
        CommonService.sendKey(context, CommandUniversal.KEY_VOLUP);
        waitFor("the key on the Roku TV", () -> received(Roku.tv().received(), before, "keypress VolumeUp"));
    }

    @Test
    public void rokuStickSendsVolumeToItsAssignedTvAndOtherKeysToItself() {
        startWorkerAndFind();
        str_tv stick = found(str_tv.DeviceType.TYPE_ROKU, "Bedroom Roku Stick");
        CommonService.paringStart(context, stick.getUuid());
        str_tv assigned = found(PrefDevices.DLNA, str_tv.DeviceType.TYPE_DLNA, "Kitchen TV");
        CommonService.paringAssignTv(context, assigned.getUuid());
        waitFor("cmd_added", () -> added.contains(stick.getUuid()));
        int keys = Roku.stick().received().size();
        int volume = Renderer.tv().received().size();
        openRemote();
        CommonService.sendKey(context, CommandUniversal.KEY_HOME);
        CommonService.sendKey(context, CommandUniversal.KEY_VOLUP);
        waitFor("home on the stick", () -> received(Roku.stick().received(), keys, "keypress Home"));
        waitFor("volume on the assigned TV", () -> received(Renderer.tv().received(), volume, "SetVolume"));
        assertFalse(received(Roku.stick().received(), keys, "keypress VolumeUp"));
    }

    @Test
    public void webOsPairedWithItsPinIsSavedAndTakesKeys() {
        startWorkerAndFind();
        str_tv webOs = found(str_tv.DeviceType.TYPE_WEBOS, null);
        CommonService.paringStart(context, webOs.getUuid());
        waitFor("the PIN on the TV", () -> WebOs.tv().pin() != null);
        CommonService.paringPin(context, WebOs.tv().pin());
        waitFor("cmd_added", () -> added.contains(webOs.getUuid()));
        assertEquals(webOs.getUuid(), preferences.getCurrentDevice().getUuid());
        int before = WebOs.tv().received().size();
        openRemote();
        CommonService.sendKey(context, CommandUniversal.KEY_CH_UP);
        waitFor("the key on the webOS TV", () -> received(WebOs.tv().received(), before, "button CHANNELUP"));
    }

    @Test
    public void fireTvAllowedOnTheTvIsSavedAndTakesKeys() throws Exception {
        startWorkerAndFind();
        str_tv fireTv = found(str_tv.DeviceType.TYPE_AMAZON_ADB, null);
        CommonService.paringStart(context, fireTv.getUuid());
        waitFor("the TV's prompt", FireTv::isAsking);
        FireTv.allow();
        waitFor("cmd_amazon_adb_confirm", () -> events.contains(CommonBroadcast.TV_AMAZON_ADB_CONFIRM));
        CommonService.paringAssignTv(context, null);
        waitFor("cmd_added", () -> added.contains(fireTv.getUuid()));
        int before = FireTv.keys().size();
        openRemote();
        waitFor("the TV on", preferences::getAppPower);
        CommonService.sendKey(context, CommandUniversal.KEY_HOME);
        waitFor("home on the Fire TV", () -> FireTv.keys().subList(before, FireTv.keys().size()).contains(KeyEvent.KEYCODE_HOME));
    }

    @Test
    public void appLaunchReachesTheTv() {
        pairRokuTv();
        openRemote();
        waitFor("the TV's apps, the TV on", () -> preferences.getAppPower() && !preferences.getApps(preferences.getCurrent()).isEmpty());
        AppUniversal app = preferences.getApps(preferences.getCurrent()).get(0);
        int before = Roku.tv().received().size();
        CommonService.sendOpen(context, app);
        waitFor("Netflix on the Roku TV", () -> received(Roku.tv().received(), before, "launch " + app.getAppInfo().getId()));
    }

    @Test
    public void powerOnWithoutPremiumAsksForPremium() throws Exception {
        pairRokuTv();
        Roku.stop();
        try {
            openRemote();
            waitFor("the TV loaded as current", () -> events.contains(CommonBroadcast.TV_CONNECT));
            CommonService.servicePower(context, new Handler(Looper.getMainLooper()));
            waitFor("cmd_premium_feature", () -> events.contains(CommonBroadcast.TV_PREMIUM_FEATURE));
        } finally {
            StandIns.start();
        }
    }

    @Test
    public void widgetKeyStartsTheWorkerAndReachesTheTv() {
        pairRokuTv();
        CommonService.serviceDisconnect(context);
        waitFor("the worker to stop", () -> !workerListens());
        int before = Roku.tv().received().size();
        context.sendBroadcast(CommonService.sendKeyWidget(context, CommandUniversal.KEY_MUTE));
        waitFor("the widget's key on the Roku TV", () -> received(Roku.tv().received(), before, "keypress VolumeMute"));
    }

    /** As the wizard does: the worker started, search mode, find. */
    private void startWorkerAndFind() {
        UtilsWorker.runWorker(context);
        waitFor("the worker's receiver", this::workerListens);
        CommonService.appOpen(context, 1);
        CommonService.findTv(context);
    }

    /** As the main screen does when it opens: remote mode, connect the current TV. */
    private void openRemote() {
        CommonService.appOpen(context, 0);
        CommonService.serviceConnect(context, -1L);
    }

    private str_tv pairRokuTv() {
        startWorkerAndFind();
        str_tv roku = found(str_tv.DeviceType.TYPE_ROKU, "Living Room Roku TV");
        CommonService.paringStart(context, roku.getUuid());
        waitFor("cmd_added", () -> added.contains(roku.getUuid()));
        return roku;
    }

    private str_tv found(str_tv.DeviceType type, String name) {
        return found(PrefDevices.FOUND, type, name);
    }

    private str_tv found(PrefDevices list, str_tv.DeviceType type, String name) {
        List<str_tv> match = new ArrayList<>();
        waitFor(type + " found", () -> {
            for (str_tv tv : preferences.getDevices(list)) {
                if (tv.getType() == type && (name == null || name.equals(tv.getName()))) {
                    match.add(tv);
                    return true;
                }
            }
            return false;
        });
        return match.get(0);
    }

    private boolean workerListens() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof WorkerUniversalTV.CommandReceiver) {
                return true;
            }
        }
        return false;
    }

    private static boolean received(List<String> received, int from, String command) {
        for (String line : received.subList(from, received.size())) {
            if (line.contains(command)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper, in step with the clock, until the condition holds (20 s at most). */
    private static void waitFor(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
