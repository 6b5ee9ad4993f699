package com.elvitec.universalremote.worker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.RemoteViewsService;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ChannelInfo;
import com.connectsdk.str_tv;
import com.elvitec.AppUniversal;
import com.elvitec.CommandUniversal;
import com.elvitec.PreferencesDevices.PrefDevices;
import com.elvitec.universalremote.AppTv;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.common.CommonBroadcast;
import com.elvitec.universalremote.common.CommonService;
import com.elvitec.universalremote.common.CommonStorage;
import com.elvitec.universalremote.util.Utils;
import com.elvitec.universalremote.widget.GridWidgetService;
import com.revenuecat.purchases.Purchases;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import standin.Wol;
import standin.androidtv.AndroidTv;
import standin.hisense.HisenseTv;
import standin.lg.Netcast;
import standin.lg.WebOs;
import standin.roku.Roku;
import standin.samsung.SamsungTv;

/**
 * The worker's jobs that WorkerUniversalTVTest leaves out, driven as the screens, the widget and
 * the notification drive them: CommonService in, CommonBroadcast out, the stand-in TVs running.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkerJobsTest extends WorkerTestBase {
    /** Job 3: each kind that pairs with a code the TV shows ends saved and current. */
    @Test
    public void pinPairingsSaveTheTvAsCurrent() {
        startWorkerAndFind();
        savedAsCurrent(pairWithPin(str_tv.DeviceType.TYPE_NETCAST, () -> Netcast.tv().pin()));
        savedAsCurrent(pairWithPin(str_tv.DeviceType.TYPE_HISENSE, HisenseTv::code));
        savedAsCurrent(pairWithPin(str_tv.DeviceType.TYPE_TIZEN_HJ, () -> SamsungTv.at("127.0.0.21").getPin()));
        str_tv androidTv = pairWithPin(str_tv.DeviceType.TYPE_ANDROID_TV, AndroidTv::pin);
        waitFor("cmd_assign", () -> events.contains(CommonBroadcast.TV_ASSIGN));
        CommonService.paringAssignTv(context, null);
        savedAsCurrent(androidTv);
        assertEquals(4, preferences.getDevices(PrefDevices.USER).size());
    }

    /** Job 3: a pre-2014 Samsung has no handshake and is saved at once. */
    @Test
    public void oldSamsungIsSavedAtOnce() {
        startWorkerAndFind();
        str_tv old = found(str_tv.DeviceType.TYPE_TIZEN_OLD);
        CommonService.paringStart(context, old.getUuid());
        savedAsCurrent(old);
    }

    /** Job 5: power by key while the TV is on; Wake-on-LAN with the stored MAC once it is off (premium). */
    @Test
    public void powerOffByKeyAndOnByWakeOnLan() throws Exception {
        pairRokuTv();
        openRemote();
        int before = Roku.tv().received().size();
        CommonService.servicePower(context, new Handler(Looper.getMainLooper()));
        waitFor("the power key on the TV", () -> received(Roku.tv().received(), before, "keypress Power"));

        Purchases.setPaidForTests(true);
        try {
            ((AppTv) context).purchaseRestore();
            waitFor("premium", preferences::getPremium);
            context.getSharedPreferences("pref_connect.dat", Context.MODE_PRIVATE).edit()
                    .putString("pref_mac_127.0.0.10", "a0:b1:c2:d3:e4:f5").commit();
            Roku.stop();
            waitFor("the TV off", () -> !preferences.getAppPower());
            CommonService.servicePower(context, new Handler(Looper.getMainLooper()));
            waitFor("the magic packet", () -> Wol.received().contains("A0:B1:C2:D3:E4:F5"));
        } finally {
            Purchases.setPaidForTests(false);
            Roku.start();
        }
    }

    /** Job 6: once connected, the TV's apps come back with icons the icon host serves. */
    @Test
    public void appListComesBackWithIcons() throws Exception {
        pairWebOs();
        openRemote();
        waitFor("cmd_tv_apps with the TV's apps", () -> events.contains(CommonBroadcast.TV_APPS)
                && !preferences.getApps(preferences.getCurrent()).isEmpty());
        AppInfo netflix = preferences.getApps(preferences.getCurrent()).get(0).getAppInfo();
        assertEquals("netflix", netflix.getId());
        assertTrue(fetch("https://app-icons.example" + netflix.getImage(), null, 200).length > 0);
    }

    /** Job 7: webOS channels come with icons, and a chosen channel is set on the TV. */
    @Test
    public void lgChannelsWithIconsAndChannelSet() throws Exception {
        pairWebOs();
        openRemote();
        CommonService.getLgChannels(context);
        waitFor("cmd_lg_channels", () -> events.contains(CommonBroadcast.TV_LG_CHANNELS));
        List<ChannelInfo> channels = preferences.getLgChannels(preferences.getCurrent());
        assertEquals(3, channels.size());
        waitFor("cmd_tv_channels_icon", () -> events.contains(CommonBroadcast.TV_CHANNELS_ICON));
        assertNotNull(preferences.getChannelIconCache(Utils.convertCyrillic(channels.get(1).getName())).getIcons());
        int before = WebOs.tv().received().size();
        CommonService.sendLgChannel(context, channels.get(2).toJSONObject().toString());
        waitFor("the channel on the TV", () -> received(WebOs.tv().received(), before, "openChannel 3 Arte"));
    }

    /**
     * Job 8: a photo from the phone, as the app copies it to its temp folder, is served by the app on
     * 9678 at the URL the TV is given, whole or by range; other files are not served.
     */
    @Test
    public void photoIsServedToTheTv() throws Exception {
        pairWebOs();
        openRemote();
        File photo = CommonStorage.getPathMediaTmp(context, "IMG_0001.jpg");
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 1, 2, 3, 4, (byte) 0xff, (byte) 0xd9};
        Files.write(photo.toPath(), bytes);
        int before = WebOs.tv().received().size();
        CommonService.showContent(context, "http://127.0.0.1:9678/file=" + photo.getAbsolutePath() + ".jpg", "image/jpeg", "IMG_0001.jpg");
        try {
            List<String> url = new ArrayList<>();
            waitFor("the TV told to show it", () -> {
                for (String line : WebOs.tv().received().subList(before, WebOs.tv().received().size())) {
                    if (line.startsWith("media.viewer/open ")) {
                        url.add(line.split(" ")[1]);
                        return true;
                    }
                }
                return false;
            });
            assertArrayEquals(bytes, fetch(url.get(0), null, 200));
            // a range past the end gets the bytes there are
            assertArrayEquals(bytes, fetch(url.get(0), "bytes=0-99", 206));
            File other = new File(context.getFilesDir(), "notes.txt");
            Files.write(other.toPath(), bytes);
            fetch("http://127.0.0.1:9678/file=" + other.getAbsolutePath() + ".txt", null, 403);
            fetch(url.get(0).replace("IMG_0001", "IMG_0002"), null, 403);
        } finally {
            // The server stops 4 minutes after its last use: as if they had passed, so 9678 is free again.
            context.getSharedPreferences("pref.dat", Context.MODE_PRIVATE).edit().putLong("pref_mediaserver", 0).commit();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
    }

    /** Job 9: choosing another saved TV connects it, and keys then reach it alone. */
    @Test
    public void switchingTvsSendsKeysToTheChosenOneOnly() {
        str_tv roku = pairRokuTv();
        pairWebOs();
        openRemote();
        long rokuId = -1;
        for (str_tv saved : preferences.getDevices(PrefDevices.USER)) {
            rokuId = saved.getUuid().equals(roku.getUuid()) ? saved.getDeviceListId() : rokuId;
        }
        long id = rokuId;
        events.clear();
        CommonService.serviceConnect(context, id);
        waitFor("cmd_connect and cmd_ready, the Roku TV current", () -> events.contains(CommonBroadcast.TV_CONNECT)
                && events.contains(CommonBroadcast.TV_READY) && preferences.getCurrent() == id);
        int webOs = WebOs.tv().received().size();
        int before = Roku.tv().received().size();
        CommonService.sendKey(context, CommandUniversal.KEY_HOME);
        waitFor("home on the Roku TV", () -> received(Roku.tv().received(), before, "keypress Home"));
        assertFalse(received(WebOs.tv().received(), webOs, "button HOME"));
    }

    /** Job 12: the worker's notification shows the current TV and its close button stops the worker. */
    @Test
    public void notificationCloseStopsTheWorker() {
        str_tv roku = pairRokuTv();
        openRemote();
        // WorkManager hands the worker's ForegroundInfo to its foreground service in the start intent.
        List<Notification> shown = new ArrayList<>();
        waitFor("the remote notification", () -> {
            for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                Notification notification = started.getParcelableExtra("KEY_NOTIFICATION");
                if (notification != null && notification.contentView.getLayoutId() == R.layout.notification_app_small) {
                    shown.add(notification);
                }
            }
            return !shown.isEmpty();
        });
        View remote = shown.get(shown.size() - 1).contentView.apply(context, new FrameLayout(context));
        assertEquals(roku.getName(), ((TextView) remote.findViewById(R.id.NOTIFICATION_DEVICE)).getText().toString());
        remote.findViewById(R.id.NOTIFICATION_CLOSE).performClick();
        waitFor("the worker to stop", () -> !workerListens());
    }

    /** Job 12: the widget's grid lists the current TV's saved apps, up to its limit. */
    @Test
    public void widgetGridListsTheCurrentTvsApps() {
        pairRokuTv();
        openRemote();
        waitFor("the TV's apps", () -> !preferences.getApps(preferences.getCurrent()).isEmpty());
        List<AppUniversal> apps = preferences.getApps(preferences.getCurrent());
        RemoteViewsService.RemoteViewsFactory grid = Robolectric.setupService(GridWidgetService.class)
                .onGetViewFactory(new Intent().putExtra("LIMIT", 4));
        grid.onCreate();
        assertEquals(Math.min(4, apps.size()), grid.getCount());
        for (int i = 0; i < grid.getCount(); i++) {
            assertNotNull(grid.getViewAt(i));
        }
    }

    /** As the main screen does when it opens: remote mode, connect the current TV; then wait for it. */
    private void openRemote() {
        events.clear();
        CommonService.appOpen(context, 0);
        CommonService.serviceConnect(context, -1L);
        waitFor("cmd_ready", () -> events.contains(CommonBroadcast.TV_READY));
    }

    private void pairWebOs() {
        if (!workerListens()) {
            startWorkerAndFind();
        }
        savedAsCurrent(pairWithPin(str_tv.DeviceType.TYPE_WEBOS, () -> WebOs.tv().pin()));
    }

    /** Starts pairing the TV of that kind and gives it the code the TV shows. */
    private str_tv pairWithPin(str_tv.DeviceType type, Supplier<String> pin) {
        str_tv tv = found(type);
        CommonService.paringStart(context, tv.getUuid());
        waitFor(type + "'s code", () -> pin.get() != null);
        CommonService.paringPin(context, pin.get());
        return tv;
    }

    private void savedAsCurrent(str_tv tv) {
        waitFor("cmd_added for " + tv.getType(), () -> added.contains(tv.getUuid()));
        assertEquals(tv.getUuid(), preferences.getCurrentDevice().getUuid());
    }

    private str_tv found(str_tv.DeviceType type) {
        return found(type, null);
    }

    /** What the TV or the screen fetches at that URL (with the app's own HTTP client, OkHttp). */
    private static byte[] fetch(String url, String range, int code) throws Exception {
        Request.Builder request = new Request.Builder().url(url);
        if (range != null) request.header("Range", range);
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            assertEquals(code, response.code());
            return response.body().bytes();
        }
    }
}
