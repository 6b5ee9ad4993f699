/*
 * Tests the worker end to end for each TV kind: finding, pairing with no code, with a PIN, or with
 * a prompt on the TV, a Roku stick with a TV assigned for volume, keys, app launch, power without
 * premium, stopping by the system, and a widget key while no worker runs. Most tests take the size
 * of a TV's received log before acting and then wait for a new line holding the expected command,
 * so earlier traffic doesn't count. openRemote here doesn't wait for TV_READY; the waits on the
 * TV's log give the worker time to connect before the key shows up.
 */
package com.elvitec.universalremote.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.connectsdk.str_tv;
import com.elvitec.AppUniversal;
import com.elvitec.CommandUniversal;
import com.elvitec.PreferencesDevices.PrefDevices;
import com.elvitec.universalremote.common.CommonBroadcast;
import com.elvitec.universalremote.common.CommonService;

import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
public class WorkerUniversalTVTest extends WorkerTestBase {
    @Test
    public void findListsTheStandInTvs() {
        startWorkerAndFind();
        // Each of the seven kinds is awaited in turn in the FOUND list; TV_FOUND is checked only
        // once all have appeared.
        for (str_tv.DeviceType type : new str_tv.DeviceType[]{str_tv.DeviceType.TYPE_ROKU, str_tv.DeviceType.TYPE_WEBOS,
                str_tv.DeviceType.TYPE_NETCAST, str_tv.DeviceType.TYPE_ANDROID_TV, str_tv.DeviceType.TYPE_AMAZON_ADB,
                str_tv.DeviceType.TYPE_HISENSE, str_tv.DeviceType.TYPE_TIZEN_NEW}) {
            found(type, null);
        }
        assertTrue(events.contains(CommonBroadcast.TV_FOUND));
        // The DLNA TV shows up in its own DLNA list, the one a Roku stick's TV is assigned from,
        // so it is awaited separately.
        waitFor("the DLNA TV in the list to assign", () -> !preferences.getDevices(PrefDevices.DLNA).isEmpty());
    }

    @Test
    public void rokuTvPairedIsSavedAndTakesKeys() {
        str_tv roku = pairRokuTv();
        assertEquals(roku.getUuid(), preferences.getCurrentDevice().getUuid());
        // Taken before openRemote, so any connect traffic is in the range too, but only a
        // "keypress VolumeUp" line passes.
        int before = Roku.tv().received().size();
        openRemote();
        CommonService.sendKey(context, CommandUniversal.KEY_VOLUP);
        waitFor("the key on the Roku TV", () -> received(Roku.tv().received(), before, "keypress VolumeUp"));
    }

    /** A worker that the system stops ends its loops with it: the Roku TV is polled no more. */
    @Test
    public void aWorkerTheSystemStopsPollsTheTvNoMore() {
        pairRokuTv();
        openRemote();
        int paired = Roku.tv().received().size();
        // A "describe" after pairing shows the worker's polling loop is running before the work is
        // cancelled.
        waitFor("the worker polling the TV", () -> received(Roku.tv().received(), paired, "describe"));
        // Cancelling all work stops the worker as the system would, not through serviceDisconnect.
        WorkManager.getInstance(context).cancelAllWork();
        waitFor("the worker to stop", () -> !workerListens());
        // 2.5 s of grace lets a request sent before the stop reach the TV before the log size is
        // taken.
        long settled = System.nanoTime() + 2_500_000_000L;
        waitFor("a poll under way to end", () -> System.nanoTime() > settled);
        int stopped = Roku.tv().received().size();
        long end = System.nanoTime() + 5_000_000_000L;
        // Then 5 s of real time must pass with no new "describe" on the Roku TV.
        waitFor("5 s", () -> System.nanoTime() > end);
        assertFalse(received(Roku.tv().received(), stopped, "describe"));
    }

    @Test
    public void rokuStickSendsVolumeToItsAssignedTvAndOtherKeysToItself() {
        startWorkerAndFind();
        str_tv stick = found(str_tv.DeviceType.TYPE_ROKU, "Bedroom Roku Stick");
        CommonService.paringStart(context, stick.getUuid());
        str_tv assigned = found(PrefDevices.DLNA, str_tv.DeviceType.TYPE_DLNA, "Kitchen TV");
        // The DLNA TV is assigned while pairing is under way, before TV_ADD, so it is saved with
        // the stick.
        CommonService.paringAssignTv(context, assigned.getUuid());
        waitFor("cmd_added", () -> added.contains(stick.getUuid()));
        int keys = Roku.stick().received().size();
        int volume = Renderer.tv().received().size();
        openRemote();
        CommonService.sendKey(context, CommandUniversal.KEY_HOME);
        // Both keys go out before any wait; the last check runs after both have arrived, so a
        // VolumeUp sent to the stick as well would be seen.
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
        // The PIN exists only once the TV shows it after paringStart, so it is read only after
        // this wait.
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
        // The TV asks for the connection to be allowed; only after allow does the worker broadcast
        // TV_AMAZON_ADB_CONFIRM.
        waitFor("the TV's prompt", FireTv::isAsking);
        FireTv.allow();
        waitFor("cmd_amazon_adb_confirm", () -> events.contains(CommonBroadcast.TV_AMAZON_ADB_CONFIRM));
        // Null assigns no other TV, and that ends the pairing with TV_ADD.
        CommonService.paringAssignTv(context, null);
        waitFor("cmd_added", () -> added.contains(fireTv.getUuid()));
        int before = FireTv.keys().size();
        openRemote();
        // Keys are sent only once the worker reports the TV on; FireTv.keys() holds KeyEvent codes
        // rather than text lines.
        waitFor("the TV on", preferences::getAppPower);
        CommonService.sendKey(context, CommandUniversal.KEY_HOME);
        waitFor("home on the Fire TV", () -> FireTv.keys().subList(before, FireTv.keys().size()).contains(KeyEvent.KEYCODE_HOME));
    }

    @Test
    public void appLaunchReachesTheTv() {
        pairRokuTv();
        openRemote();
        // Both the TV on and a non-empty app list are needed before the first saved app is
        // launched by its id.
        waitFor("the TV's apps, the TV on", () -> preferences.getAppPower() && !preferences.getApps(preferences.getCurrent()).isEmpty());
        AppUniversal app = preferences.getApps(preferences.getCurrent()).get(0);
        int before = Roku.tv().received().size();
        CommonService.sendOpen(context, app);
        waitFor("Netflix on the Roku TV", () -> received(Roku.tv().received(), before, "launch " + app.getAppInfo().getId()));
    }

    @Test
    public void powerOnWithoutPremiumAsksForPremium() throws Exception {
        pairRokuTv();
        // With the Roku TV not running, the worker can still load the saved TV as current
        // (TV_CONNECT), and power then gives TV_PREMIUM_FEATURE since premium isn't bought.
        Roku.stop();
        try {
            openRemote();
            waitFor("the TV loaded as current", () -> events.contains(CommonBroadcast.TV_CONNECT));
            CommonService.servicePower(context, new Handler(Looper.getMainLooper()));
            waitFor("cmd_premium_feature", () -> events.contains(CommonBroadcast.TV_PREMIUM_FEATURE));
        } finally {
            // StandIns.start is called again so the Roku TV runs for the tests after this one.
            StandIns.start();
        }
    }

    @Test
    public void widgetKeyStartsTheWorkerAndReachesTheTv() {
        pairRokuTv();
        // The worker is stopped first, so the key below reaches the TV only if the widget's
        // broadcast starts a new worker.
        CommonService.serviceDisconnect(context);
        waitFor("the worker to stop", () -> !workerListens());
        int before = Roku.tv().received().size();
        // The intent from sendKeyWidget is broadcast as the widget sends it, not through
        // CommonService.sendKey.
        context.sendBroadcast(CommonService.sendKeyWidget(context, CommandUniversal.KEY_MUTE));
        waitFor("the widget's key on the Roku TV", () -> received(Roku.tv().received(), before, "keypress VolumeMute"));
    }

    /** As the main screen does when it opens: remote mode, connect the current TV. */
    private void openRemote() {
        // 0 is remote mode, as against 1, search mode, in startWorkerAndFind.
        CommonService.appOpen(context, 0);
        CommonService.serviceConnect(context, -1L);
    }
}
