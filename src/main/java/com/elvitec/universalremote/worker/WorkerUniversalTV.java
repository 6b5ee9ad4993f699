/*
 * Runs as a long-lived foreground WorkManager job that keeps a remote-control session with one TV
 * on the local network. It is driven by intents with the action "a_worker_tv", which
 * CommandReceiver dispatches on the main thread. Discovery through DiscoveryManager classifies
 * found devices by type and writes them to the FOUND and DLNA preference lists; pairing moves a
 * chosen device into the USER list, and connecting opens the protocol client that matches the
 * saved type. Keys wait in cmdBuffer and go out one per 100 ms, checkTv polls power every 2 s, and
 * workerLeft ends the job after idle time. doWork blocks in lockProcess until isStop is set.
 */
package com.elvitec.universalremote.worker;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.Utils;
import com.amazon_adb.AdbUtils;
import com.brimevo.AndroidTvConnectManager;
import com.brimevo.str_android_tv;
import com.brimevo.support.Device;
import com.bosphere.filelogger.FL;
import com.connectsdk.ConnectPreferences;
import com.connectsdk.core.ChannelInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.roku.str_roku_info;
import com.connectsdk.samsung.UtilsTv;
import com.connectsdk.samsung.WebSocketSamsung;
import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.samsung.struct.str_app_icon_data;
import com.connectsdk.samsung.struct.str_samsung_tv;
import com.connectsdk.samsung.struct.str_ws_send_cmd_get_app;
import com.connectsdk.samsung.struct.str_ws_send_cmd_get_app_icon;
import com.connectsdk.samsung.struct.str_ws_send_cmd_launch_app;
import com.connectsdk.service.DIALService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.LaunchSession;
import com.connectsdk.str_tv;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.hisensetv.HisenseTvConnectManager;
import com.hisensetv.str_hisense_app;
import com.elvitec.AppUniversal;
import com.elvitec.CommandUniversal;
import com.elvitec.PreferencesDevices;
import com.elvitec.universalremote.R;
import com.elvitec.universalremote.activity.ActivitySplash;
import com.elvitec.universalremote.async.AsyncAndroidTvDetect;
import com.elvitec.universalremote.async.AsyncGetLgChannelIcons;
import com.elvitec.universalremote.async.AsyncGetSamsungTvInfo;
import com.elvitec.universalremote.async.AsyncHelloServer;
import com.elvitec.universalremote.async.AsyncHidePin;
import com.elvitec.universalremote.async.AsyncOpenSamsungApp;
import com.elvitec.universalremote.async.AsyncRequestPin;
import com.elvitec.universalremote.async.AsyncRokuInfo;
import com.elvitec.universalremote.common.Common;
import com.elvitec.universalremote.common.CommonBroadcast;
import com.elvitec.universalremote.common.CommonParam;
import com.elvitec.universalremote.common.CommonWear;
import com.elvitec.universalremote.struct.str_cmd;
import com.elvitec.universalremote.util.ApiLg;
import com.elvitec.universalremote.util.ApiRoku;
import com.elvitec.universalremote.util.Logs;
import com.elvitec.universalremote.util.MediaServer;
import com.elvitec.universalremote.util.Preferences;
import com.elvitec.universalremote.util.UtilsTvApps;
import com.elvitec.universalremote.util.UtilsWorker;
import com.elvitec.universalremote.widget.WidgetControls;
import com.stealthcopter.networktools.WakeOnLan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * As a Worker, doWork runs on a WorkManager background thread, while handler posts and the
 * dynamically registered receiver run on the main looper. The session fields tv, isTvOn, cmdBuffer
 * and the runnables are shared between them, and two power checkers also write isTvOn and
 * checkTvProcess from their own threads.
 */
public class WorkerUniversalTV extends Worker {

    private final String TAG = "WorkerTV";
    /**
     * Main-looper handler that carries the delayed loops (buffer drain, connect debounce, idle
     * check, power poll, media server tick) and that the protocol clients also receive. onStopped
     * clears every pending callback on it with one call.
     */
    private final Handler handler;
    /**
     * Set only when WorkManager calls getForegroundInfoAsync. refreshNotification and workerStop
     * test it to tell whether the system has asked this worker for foreground info.
     */
    private ListenableFuture<ForegroundInfo> foregroundInfoFuture;

    /**
     * Each field holds the last posted instance of one self-rescheduling loop, so the next post
     * can remove the old one first and at most one copy of each loop is pending.
     */
    private Runnable runnableBuffer;
    private Runnable runnableConnect;
    private Runnable runnableLastCmd;
    private Runnable runnableMediaServer;
    private Runnable runnableCheckTv;
    /**
     * 0 selects remote mode (five-minute idle limit, remote notification, power polling); 1
     * selects search mode (15 s idle limit, search notification, no polling). It comes from the
     * p_mode extra of cmd_background, and any other value gives an idle limit of 0 in workerLeft.
     */
    private int workerMode;
    /**
     * Last power state seen by the checkXxx methods. cmd_key and cmd_app send straight away only
     * while it is true; otherwise they start a connect first, and powerOn uses it to choose
     * between a key and Wake-on-LAN.
     */
    private boolean isTvOn;
    /**
     * Loop flag for lockProcess. doWork returns only after onStopped or workerStop sets it.
     */
    private boolean isStop;
    /**
     * Time in ms of the last user command. workerLeft stops the job only while it is above 0;
     * cmd_background can set it to -1, which the power-check logs print as "in app", and that
     * keeps the idle stop off.
     */
    private long timeLastCmd;
    /**
     * Record whether the last wifiLock and powerLock calls finished without throwing, so onStopped
     * releases only locks that are still marked as held.
     */
    private boolean lockWifi;
    private boolean lockPower;
    /**
     * Gate for checkTv. Power polling runs only after cmd_find, cmd_key or cmd_app set it, and it
     * stops when onStopped or stopForegroundConnect clears it.
     */
    private boolean isServiceWork;

    /**
     * Socket client for the session of the three TIZEN types, created once in the constructor with
     * callbacks bound to this worker. Pairing uses the separate paringWebSocketSamsung, so a
     * pairing handshake does not replace the live session.
     */
    private final WebSocketSamsung webSocketSamsung;
    private WebSocketSamsung paringWebSocketSamsung;
    private final AdbUtils adbUtils;
    private final AndroidTvConnectManager androidTvConnectManager;
    private final HisenseTvConnectManager hisenseTvConnectManager;
    private final Preferences preferences;
    /**
     * Per-type discovery caches keyed by IP. An entry is added before its async probe starts, so a
     * second sighting of the same IP is dropped as a duplicate while the probe runs and after it
     * ends.
     */
    private final List<str_samsung_tv> samsungDevices = new ArrayList<>();
    private final List<str_roku_info> rokuDevices = new ArrayList<>();
    private final List<ConnectableDevice> googleTvDevices = new ArrayList<>();
    private final List<ConnectableDevice> hisenseTvDevices = new ArrayList<>();
    private final List<ConnectableDevice> amazonTvDevices = new ArrayList<>();
    /**
     * FIFO of pending key commands. Only sendCommandFromBuffer removes from it, and it always
     * removes index 0.
     */
    private final List<str_cmd> cmdBuffer;
    /**
     * Devices currently reported by the discovery listener. launchAppDial searches it by IP for a
     * DIAL service.
     */
    private final List<ConnectableDevice> devicesConnect;
    /**
     * Device of the live session, loaded from the USER list by connectToDevicePost. It is null
     * before the first connect and again after cmd_background switches to search mode.
     */
    private str_tv tv;
    /**
     * Device being paired. pairingStart sets it, and paringDisconnect clears it, after which PIN
     * and cancel commands are ignored.
     */
    private str_tv tvPairing;

    /**
     * Idle limits read by workerLeft: 5 * 60 * 1000 = 300000 ms in remote mode and 15 * 1000 =
     * 15000 ms in search mode.
     */
    private final int timeServiceRemote = 5 * 60 * 1000;
    private final int timeServiceSearch = 15 * 1000;

    /**
     * serverRun compares this 4 * 60 * 1000 = 240000 ms limit with the time since
     * preferences.getMediaServerLastTime().
     */
    private final int timeMediaServer = 4 * 60 * 1000; // media server idle timeout
    private MediaServer mediaServer;
    private String mediaTitle = "";
    private long mediaDuration = -1;
    private long mediaPosition = -1;
    /**
     * Reset to Unknown when serverRun stops the media server.
     */
    private MediaControl.PlayStateStatus mediaPlayState = MediaControl.PlayStateStatus.Unknown;

    /**
     * System services and their locks are created lazily, once, by getPowerLock and getWifiLock,
     * and reused for every acquire and release.
     */
    private PowerManager pm;
    private PowerManager.WakeLock pwl;
    private WifiManager wm;
    private WifiManager.WifiLock wwl;

    /**
     * Sets up the clients and resets stored state before any command arrives: both discovery lists
     * are emptied, the ready flag is cleared and widget mode is set to 1, so each run collects
     * discovery results from nothing.
     */
    public WorkerUniversalTV(Context context, WorkerParameters params) {
        super(context, params);
        handler = new Handler(Looper.getMainLooper());
        Log.i(TAG, "create | " + context.getResources().getConfiguration().locale);
        preferences = new Preferences(context);
        // Sets the resource configuration and, from API 24, the process default LocaleList to
        // Locale.US; the two log lines show the locale seen before and after through the contexts.
        Locale desired = Locale.US;
        Configuration conf = context.getResources().getConfiguration();
        conf.setLocale(desired);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = new LocaleList(desired);
            LocaleList.setDefault(localeList);
            conf.setLocales(localeList);
        }
        context.createConfigurationContext(conf);
        Log.i(TAG, "updated | " + getApplicationContext().getResources().getConfiguration().locale);
        preferences.setReviewReady(false);
        preferences.setDevices(new ArrayList<>(), PreferencesDevices.PrefDevices.FOUND);
        preferences.setDevices(new ArrayList<>(), PreferencesDevices.PrefDevices.DLNA);
        preferences.setWidgetMode(1);
        Logs.logs(getApplicationContext(), preferences.getDebug(), TAG);
        isTvOn = false;
        cmdBuffer = new ArrayList<>();
        devicesConnect = new ArrayList<>();
        // Protocol clients for TYPE_AMAZON_ADB, TYPE_ANDROID_TV and TYPE_HISENSE are created once
        // per worker and reused across connects; deviceDisconnect closes them but does not replace
        // them.
        adbUtils = new AdbUtils(getApplicationContext(), handler);
        androidTvConnectManager = new AndroidTvConnectManager(getApplicationContext());
        hisenseTvConnectManager = new HisenseTvConnectManager(getApplicationContext(), handler);
        // The anonymous subclass binds socket events to this worker. The callbacks that carry a
        // device first compare its device list id with the current tv, so late events from an
        // earlier device are ignored.
        webSocketSamsung = new WebSocketSamsung(getApplicationContext(), preferences.getDebug()) {
            @Override
            public void onConnect(str_tv savedTv) {
                if (tv == null || tv.getDeviceListId() != savedTv.getDeviceListId()) {
                    return;
                }
                Log.i(TAG, "Tizen onConnect");
                // After a socket connect the session is marked ready, the current id is stored
                // with the present power flag, listeners are told, and then the power poll, the
                // queued keys and the app request follow.
                preferences.setReviewReady(true);
                preferences.setCurrent(tv.getDeviceListId(), isTvOn);
                CommonBroadcast.connectConnect(getApplicationContext());
                // checkTvProcess is cleared before checkTv so a check still marked as in flight
                // cannot block this forced one.
                checkTvProcess = false;
                checkTv();
                sendCommandFromBuffer();
                getApps(savedTv, false, false);
            }

            @Override
            public void onDisconnect() {
                if (tv == null) {
                    return;
                }
                Log.i(TAG, "Tizen onDisconnect");
                preferences.setReviewReady(false);
                // The stored power flag is cleared only while the stored current id is still this
                // tv, so the disconnect does not overwrite another device's state.
                if (preferences.getCurrent() == tv.getDeviceListId()) {
                    preferences.setCurrent(tv.getDeviceListId(), false);
                }
                CommonBroadcast.connectConnect(getApplicationContext());
            }

            @Override
            public void onToken(long deviceListId, String token) {
                if (tv == null || tv.getDeviceListId() != deviceListId) return;
                // The token is kept on the in-memory tv and written to the USER list, so the next
                // TYPE_TIZEN_NEW connect, which passes getToken(), reuses it.
                tv.getSamsungTv().setToken(token);
                preferences.updateDevice(tv, PreferencesDevices.PrefDevices.USER);
            }

            @Override
            public void onApiWorks(str_tv savedTv) {
                if (tv == null || tv.getDeviceListId() != savedTv.getDeviceListId()) {
                    return;
                }
                // The API is marked as working only when a non-empty token is held.
                final String token = tv == null ? null : tv.getSamsungTv().getToken();
                if (token != null && token.length() != 0) {
                    preferences.setApiWorks(true);
                }
            }

            @Override
            public void onTouchEnable(long deviceListId, boolean touchEnable) {

            }

            @Override
            public void onVoiceEnable(long deviceListId, boolean voiceEnable) {

            }

            @Override
            public void onApps(long deviceListId, List<str_app_data_item> apps) {
                if (tv == null || tv.getDeviceListId() != deviceListId) {
                    return;
                }
                // Hands the app list to UtilsTvApps. When it needs an icon it calls getAppIcon,
                // which sends an icon request over this same socket, and the answer comes back
                // through onAppIcon.
                UtilsTvApps.refreshSamsungApps(getApplicationContext(),
                        preferences,
                        deviceListId,
                        1,
                        apps,
                        new UtilsTvApps.SamsungAppIcon() {
                            @Override
                            public void getAppIcon(String iconPath) {
                                try {
                                    Gson gson = new Gson();
                                    str_ws_send_cmd_get_app_icon cmdGetAppIcon = new str_ws_send_cmd_get_app_icon(iconPath);
                                    // Gson turns the request struct into the JSON text the socket
                                    // sends.
                                    webSocketSamsung.write(gson.toJson(cmdGetAppIcon));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                refreshNotification();
            }

            @Override
            public void onAppIcon(long deviceListId, str_app_icon_data iconData) {
                // The icon is cached by its path as base64 before the icon refresh, which reads
                // from that cache.
                preferences.setCacheTizenAppIcon(iconData.getIconPath(),
                        iconData.getImageBase64());
                UtilsTvApps.refreshSamsungAppIcons(getApplicationContext(),
                        preferences,
                        deviceListId);
                refreshNotification();
            }
        };
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Log.i(TAG, "doWork");
            // Order matters: foreground info first so the job is promoted, then workerRun
            // registers the receiver and takes the locks, lockProcess blocks this thread until
            // isStop, and workerClose undoes workerRun. An exception anywhere turns into
            // Result.failure().
            setForegroundAsync(createForegroundInfo());
            workerRun();
            lockProcess();
            workerClose();
            return Result.success();
        } catch (Exception e) {
            return Result.failure();
        }
    }

    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        foregroundInfoFuture = new ListenableFuture<ForegroundInfo>() {
            @Override
            public void addListener(Runnable runnable, Executor executor) {
                Log.i(TAG, "getForegroundInfoAsync: addListener");
                workerRun();
            }

            @Override
            public boolean cancel(boolean b) {
                Log.i(TAG, "getForegroundInfoAsync: cancel");
                return false;
            }

            @Override
            public boolean isCancelled() {
                Log.i(TAG, "getForegroundInfoAsync: isCancelled");
                return false;
            }

            @Override
            public boolean isDone() {
                Log.i(TAG, "getForegroundInfoAsync: isDone");
                return false;
            }

            @Override
            public ForegroundInfo get() throws ExecutionException, InterruptedException {
                Log.i(TAG, "getForegroundInfoAsync: get");
                return createForegroundInfo();
            }

            @Override
            public ForegroundInfo get(long l, TimeUnit timeUnit) throws ExecutionException, InterruptedException, TimeoutException {
                Log.i(TAG, "getForegroundInfoAsync: get");
                return createForegroundInfo();
            }
        };
        return foregroundInfoFuture;
    }

    /**
     * Before WorkManager has asked for foreground info the update is fire-and-forget; afterwards
     * it waits on the returned future so the new notification is in place before returning. A
     * failure there is only logged.
     */
    private void refreshNotification() {
        if (foregroundInfoFuture == null) {
            setForegroundAsync(createForegroundInfo());
            return;
        }
        try {
            setForegroundAsync(createForegroundInfo()).get();
        } catch (Throwable t) {
            Log.e(TAG, "NOTIFICATION UPD Something bad happened", t);
        }
    }

    @NonNull
    private ForegroundInfo createForegroundInfo() {
        // Chooses the notification by workerMode: 1 gives the search layout and any other value
        // the remote layout. From API 34 the connected-device service type is passed too. Id 1341
        // is used in every case, so each call replaces the same notification.
        if (workerMode != 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return new ForegroundInfo(1341, createNotificationRemote(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            }
            return new ForegroundInfo(1341, createNotificationRemote());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return new ForegroundInfo(1341, createNotificationSearch(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        }
        return new ForegroundInfo(1341, createNotificationSearch());
    }

    private Notification createNotificationSearch() {
        // Builds the search notification from the notification_search layout and nothing else; it
        // has no click actions.
        Log.i(TAG, "createNotificationSearch");
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on every build; from API 26 the builder's channel id must name an
        // existing channel, and creating it again with the same id keeps its settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(Common.NOTIFICATION_ID_APP, "App", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), Common.NOTIFICATION_ID_APP)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_statusbar_icon);
        // Priority starts at HIGH and is raised to MAX on API 24 and later; from API 26 the
        // channel's low importance is what the system uses instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_search);
        // From API 31 the custom view is wrapped in the system decoration; earlier it fills the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle()).setCustomContentView(remoteViews);
        } else {
            builder.setCustomContentView(remoteViews);
        }
        return builder.build();
    }

    private Notification createNotificationRemote() {
        // Builds collapsed and expanded custom layouts whose close button broadcasts
        // cmd_disconnect to this worker and whose body opens ActivitySplash. The device name comes
        // from the stored current device and is blank when there is none.
        Log.i(TAG, "createNotificationRemote");
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(Common.NOTIFICATION_ID_APP, "App", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), Common.NOTIFICATION_ID_APP)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.mipmap.ic_statusbar_icon);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
        }
        RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_app_small);
        RemoteViews remoteViewsBig = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_app_large);

        // SINGLE_TOP with CLEAR_TOP brings an existing ActivitySplash forward instead of stacking
        // another copy.
        Intent notificationIntent = new Intent(getApplicationContext(), ActivitySplash.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent premiumIntent = new Intent(getApplicationContext(), ActivitySplash.class);
        premiumIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        premiumIntent.putExtra(CommonParam.PARAM_OPEN_PREMIUM, true);

        // premium intent
        PendingIntent pendingPremiumIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingPremiumIntent = PendingIntent.getActivity(getApplicationContext(), 699, premiumIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingPremiumIntent = PendingIntent.getActivity(getApplicationContext(), 699, premiumIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // The close tap sends cmd_disconnect on the action CommandReceiver is registered for,
        // which leads to stopForegroundConnect and the end of the job.
        Intent closeIntent = new Intent("a_worker_tv");
        closeIntent.putExtra("cmd", "cmd_disconnect");
        // FLAG_IMMUTABLE is added from API 31, where every PendingIntent must state its
        // mutability; the same flags are used for the activity intents below.
        int closeFlag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            closeFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // Each PendingIntent has its own request code (610, 604, 725, 717), so the small and large
        // layouts' close and content actions are separate PendingIntents rather than one entry
        // updated in place.
        remoteViews.setOnClickPendingIntent(R.id.NOTIFICATION_CLOSE, PendingIntent.getBroadcast(getApplicationContext(), 610, closeIntent, closeFlag));
        remoteViews.setOnClickPendingIntent(R.id.NOTIFICATION_CONTENT, PendingIntent.getActivity(getApplicationContext(), 604, notificationIntent, closeFlag));
        // Read from preferences rather than the tv field, so the notification shows the stored
        // choice even before a connection exists.
        str_tv savedTv = preferences.getCurrentDevice();
        if (savedTv == null) {
            remoteViews.setTextViewText(R.id.NOTIFICATION_DEVICE, "");
        } else {
            remoteViews.setTextViewText(R.id.NOTIFICATION_DEVICE, savedTv.getName());
        }
        remoteViewsBig.setOnClickPendingIntent(R.id.NOTIFICATION_CLOSE, PendingIntent.getBroadcast(getApplicationContext(), 725, closeIntent, closeFlag));
        remoteViewsBig.setOnClickPendingIntent(R.id.NOTIFICATION_CONTENT, PendingIntent.getActivity(getApplicationContext(), 717, notificationIntent, closeFlag));
        if (savedTv == null) {
            remoteViewsBig.setTextViewText(R.id.NOTIFICATION_DEVICE, "");
        } else {
            remoteViewsBig.setTextViewText(R.id.NOTIFICATION_DEVICE, savedTv.getName());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle()).setCustomContentView(remoteViews).setCustomBigContentView(remoteViewsBig);
        } else {
            builder.setCustomContentView(remoteViews).setCustomBigContentView(remoteViewsBig);
        }
        return builder.build();
    }

    /**
     * Starts a run: clears isStop, takes the wake and wifi locks, and registers CommandReceiver as
     * not exported, so broadcasts from other apps do not reach it.
     */
    public void workerRun() {
        isStop = false;
        powerLock(true);
        wifiLock(true);
        cmdReceiver = new CommandReceiver();
        IntentFilter filter = new IntentFilter("a_worker_tv");
        ContextCompat.registerReceiver(getApplicationContext(), cmdReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Undoes workerRun. Unregistering is wrapped because onStopped may already have unregistered
     * the receiver, and a second unregister throws IllegalArgumentException. adbUtils is destroyed
     * only here.
     */
    public void workerClose() {
        try {
            getApplicationContext().unregisterReceiver(cmdReceiver);
        } catch (Exception ignored) {

        }
        preferences.setReviewReady(false);
        powerLock(false);
        wifiLock(false);
        adbUtils.destroy();
    }

    @Override
    public void onStopped() {
        // WorkManager calls this when the job is stopped. Setting isStop lets lockProcess return,
        // the locks are released only if marked held, and the loops and connections are torn down
        // on the main looper where they run.
        Log.i(TAG, "onStopped");
        isStop = true;
        if (lockWifi) {
            wifiLock(false);
        }
        if (lockPower) {
            powerLock(false);
        }
        try {
            getApplicationContext().unregisterReceiver(cmdReceiver);
        } catch (Exception ignored) {
        }
        // the loops, connections and media server of a worker the system stopped end with it
        handler.post(() -> {
            // Removing with a null token drops every pending runnable on the handler, including
            // those the protocol clients posted on it.
            handler.removeCallbacksAndMessages(null);
            isServiceWork = false;
            deviceDisconnect();
            if (mediaServer != null) {
                mediaServer.stop();
                mediaServer = null;
            }
        });
        super.onStopped();
    }

    /**
     * Connects without forcing a reconnect of a live session.
     */
    public void connectByDeviceId(long deviceId) {
        connectByDeviceId(deviceId, false);
    }

    /**
     * Resolves which saved device to connect. A negative id with a live tv reconnects that same
     * device, reloaded from the USER list so stored changes such as a new token or IP are used.
     */
    public void connectByDeviceId(long deviceId, boolean reconnect) {
        Log.i(TAG, "connectByDeviceId(" + deviceId + ")");
        if (tv != null && deviceId < 0) {
            List<str_tv> savedTvs = preferences.getDevices(PreferencesDevices.PrefDevices.USER);
            for (int i = 0; i < savedTvs.size(); i++) {
                if (savedTvs.get(i).getDeviceListId() == tv.getDeviceListId()) {
                    tv = savedTvs.get(i);
                    break;
                }
            }
            if (tv == null) {
                return;
            }
            connectToDevice(tv, reconnect);
            return;
        }
        // Otherwise an id of 0 or below falls back to the stored current id, and 0 there means
        // nothing is chosen. Example: cmd_key with tv null calls connectByDeviceId(-1);
        // getCurrent() returns, say, 42, and the USER entry with id 42 is connected.
        if (deviceId <= 0) {
            deviceId = preferences.getCurrent();
        }
        if (deviceId == 0) {
            return;
        }
        final List<str_tv> savedTvs = preferences.getDevices(PreferencesDevices.PrefDevices.USER);
        // An id missing from the USER list does nothing.
        for (int i = 0; i < savedTvs.size(); i++) {
            if (savedTvs.get(i).getDeviceListId() == deviceId) {
                connectToDevice(savedTvs.get(i), reconnect);
                break;
            }
        }
    }

    /**
     * Debounces connects: each call removes the pending one and schedules the newest after 500 ms,
     * so a burst of commands sent while disconnected leads to one connect, for the last device
     * asked for.
     */
    private void connectToDevice(final str_tv tv, boolean reconnect) {
        if (tv == null) {
            return;
        }
        Log.i(TAG, "preConnect: " + tv.getDevice().getFriendlyName() + " ip: " + tv.getDevice().getIpAddress());
        if (runnableConnect != null) {
            handler.removeCallbacks(runnableConnect);
        }
        runnableConnect = () -> connectToDevicePost(tv, reconnect);
        handler.postDelayed(runnableConnect, 500);
    }

    /**
     * Loads the stored copy by id, so the passed object only supplies the id. If that device is
     * already the session and its client reports connected, nothing happens unless reconnect is
     * set; otherwise the old session and its assigned TV are closed, the new device becomes
     * current, listeners are told, and the client connect runs in a later handler turn.
     */
    private void connectToDevicePost(final str_tv tv, boolean reconnect) {
        final str_tv savedTv = preferences.getUserDevice(tv.getDeviceListId());
        FL.d("connectToDevice", savedTv.getDevice().getFriendlyName() + " ip: " + savedTv.getDevice().getIpAddress() + " | lastKnow: " + savedTv.getDevice().getLastKnownIPAddress());
        Log.i(TAG, "connectToDevice: " + savedTv.getDevice().getFriendlyName() + " ip: " + savedTv.getDevice().getIpAddress() + " | lastKnow: " + savedTv.getDevice().getLastKnownIPAddress());
        // Seeds the last known IP from the saved IP when the device object has none.
        if (savedTv.getDevice().getLastKnownIPAddress() == null) {
            savedTv.getDevice().setLastKnownIPAddress(savedTv.getIp());
        }
        if (this.tv != null && this.tv.getDeviceListId() == savedTv.getDeviceListId()) {
            switch (this.tv.getType()) {
                case TYPE_TIZEN_HJ:
                case TYPE_TIZEN_NEW:
                case TYPE_TIZEN_OLD:
                    if (!reconnect && webSocketSamsung.isConnect()) {
                        Log.i(TAG, "connectToDevice: samsung already connect!");
                        return;
                    }
                    break;
                case TYPE_ANDROID_TV:
                    if (!reconnect && androidTvConnectManager.isConnected()) {
                        Log.i(TAG, "connectToDevice: androidTV already connect!");
                        return;
                    }
                    break;
                case TYPE_HISENSE:
                    if (!reconnect && hisenseTvConnectManager.isConnected()) {
                        Log.i(TAG, "connectToDevice: hisense vidaa already connect!");
                        return;
                    }
                    break;
                case TYPE_NETCAST:
                case TYPE_WEBOS:
                case TYPE_ROKU:
                    // These types have no separate client, so the device object's own connected
                    // flag is checked.
                    if (!reconnect && this.tv.getDevice().isConnected()) {
                        Log.i(TAG, "connectToDevice: LG|ROKU already connect!");
                        return;
                    }
                    break;
                case TYPE_AMAZON_ADB:
                    if (!reconnect && adbUtils.isConnected()) {
                        Log.i(TAG, "connectToDevice: Fire already connect!");
                        return;
                    }
                    break;
            }
        }
        // Both disconnects run while this.tv is still the old device, because they act on this.tv;
        // moving the assignment above them would close the new device instead.
        deviceDisconnect();
        assignTvDisconnect();
        this.tv = savedTv;
        // The device list is sent through CommonWear only when the current id actually changes.
        final long savedCurrent = preferences.getCurrent();
        preferences.setCurrent(this.tv.getDeviceListId(), isTvOn);
        if (savedCurrent != this.tv.getDeviceListId()) {
            CommonWear.sendTvList(getApplicationContext());
        }
        refreshWidget();
        CommonBroadcast.connectApps(getApplicationContext());
        CommonBroadcast.connectConnect(getApplicationContext());
        // The client connect and notification rebuild run in a later main-looper turn, and any
        // exception is only logged, so a failing client does not reach the caller.
        handler.post(() -> {
            try {
                deviceConnect();
                refreshNotification();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Opens the session for tv's type. The discovered device object is connected with
     * deviceListener for every type except TYPE_ANDROID_TV and TYPE_AMAZON_ADB; TYPE_ROKU,
     * TYPE_ANDROID_TV and TYPE_AMAZON_ADB also connect an assigned TV, when one is set, with
     * assignTvListener.
     */
    private void deviceConnect() {
        switch (tv.getType()) {
            case TYPE_TIZEN_HJ: {
                webSocketSamsung.setHold(false);
                // TYPE_TIZEN_HJ authenticates with key and session id joined by "<:>",
                // TYPE_TIZEN_NEW with the stored token and TYPE_TIZEN_OLD with none.
                webSocketSamsung.connect(tv, tv.getSamsungTv().getKey() + "<:>" + tv.getSamsungTv().getSessionId(), Utils.getDeviceName());
                // A static IP overrides the discovered address in the device, its last known
                // address and its DLNA service description, so the connect goes to the fixed
                // address.
                if (tv.isStatic()) {
                    tv.getDevice().setLastKnownIPAddress(tv.getStaticIp());
                    tv.getDevice().setIpAddress(tv.getStaticIp());
                    tv.getDevice().getServiceByName("DLNA").getServiceDescription().setIpAddress(tv.getStaticIp());
                }
                tv.getDevice().addListener(deviceListener);
                tv.getDevice().setPairingType(DeviceService.PairingType.MIXED);
                tv.getDevice().connect();
            }
            break;
            case TYPE_TIZEN_NEW: {
                webSocketSamsung.setHold(false);
                webSocketSamsung.connect(tv, tv.getSamsungTv().getToken(), Utils.getDeviceName());
                if (tv.isStatic()) {
                    tv.getDevice().setLastKnownIPAddress(tv.getStaticIp());
                    tv.getDevice().setIpAddress(tv.getStaticIp());
                    tv.getDevice().getServiceByName("DLNA").getServiceDescription().setIpAddress(tv.getStaticIp());
                }
                tv.getDevice().addListener(deviceListener);
                tv.getDevice().setPairingType(DeviceService.PairingType.MIXED);
                tv.getDevice().connect();
            }
            break;
            case TYPE_TIZEN_OLD: {
                webSocketSamsung.setHold(false);
                webSocketSamsung.connect(tv, null, Utils.getDeviceName());
                if (tv.isStatic()) {
                    tv.getDevice().setLastKnownIPAddress(tv.getStaticIp());
                    tv.getDevice().setIpAddress(tv.getStaticIp());
                    tv.getDevice().getServiceByName("DLNA").getServiceDescription().setIpAddress(tv.getStaticIp());
                }
                tv.getDevice().addListener(deviceListener);
                tv.getDevice().setPairingType(DeviceService.PairingType.MIXED);
                tv.getDevice().connect();
            }
            break;
            case TYPE_ROKU: {
                if (tv.isStatic()) {
                    tv.getDevice().setLastKnownIPAddress(tv.getStaticIp());
                    tv.getDevice().setIpAddress(tv.getStaticIp());
                    // The static IP is written to the "Roku" service description for this type.
                    tv.getDevice().getServiceByName("Roku").getServiceDescription().setIpAddress(tv.getStaticIp());
                }
                tv.getDevice().addListener(deviceListener);
                tv.getDevice().setPairingType(DeviceService.PairingType.MIXED);
                tv.getDevice().connect();
                if (tv.getAssignTv() != null) {
                    tv.getAssignTv().getDevice().addListener(assignTvListener);
                    tv.getAssignTv().getDevice().setPairingType(DeviceService.PairingType.MIXED);
                    tv.getAssignTv().getDevice().connect();
                }
            }
            break;
            case TYPE_NETCAST:
            case TYPE_WEBOS: {
                if (tv.isStatic()) {
                    tv.getDevice().setLastKnownIPAddress(tv.getStaticIp());
                    tv.getDevice().setIpAddress(tv.getStaticIp());
                    // Either service name may be present; the first one found receives the static
                    // IP.
                    DeviceService deviceService = tv.getDevice().getServiceByName("Netcast TV");
                    if (deviceService == null) {
                        deviceService = tv.getDevice().getServiceByName("webOS TV");
                    }
                    deviceService.getServiceDescription().setIpAddress(tv.getStaticIp());
                }
                tv.getDevice().addListener(deviceListener);
                // PIN_CODE matches the pairing that pairingConnectLg used for these types.
                tv.getDevice().setPairingType(DeviceService.PairingType.PIN_CODE);
                tv.getDevice().connect();
            }
            break;
            case TYPE_ANDROID_TV: {
                // Client events come back on the shared handler. Only onConnected acts, and only
                // for the current tv, with the same post-connect steps as the socket's onConnect;
                // the other callbacks just log.
                androidTvConnectManager.controlStart(tv, new AndroidTvConnectManager.ControlInterface() {
                    @Override
                    public void onConnected(str_tv savedTv, Device device) {
                        if (tv == null || tv.getDeviceListId() != savedTv.getDeviceListId()) {
                            return;
                        }
                        FL.d(TAG, "deviceConnect (AndroidTv): onConnected");
                        checkTvProcess = false;
                        checkTv();
                        sendCommandFromBuffer();
                        getApps(savedTv, false, false);
                    }

                    @Override
                    public void onDisconnected(Device device) {
                        FL.d(TAG, "deviceConnect (AndroidTv): onDisconnected");
                    }

                    @Override
                    public void onConnecting(Device device) {
                        FL.d(TAG, "deviceConnect (AndroidTv): onConnecting");
                    }

                    @Override
                    public void onConnectionFiledV2(str_tv savedTv) {
                        FL.d(TAG, "deviceConnect (AndroidTv): ConnectionFiledV2");
                        // The v2 protocol failure has its own broadcast so the UI can react to it
                        // separately from other failures.
                        CommonBroadcast.connectFailedAndroidTVv2(getApplicationContext());
                        Log.i("DEBUG_CONNECTION", "Catch protocol error!");
                    }

                    @Override
                    public void onConnectFailed(Device device) {
                        FL.d(TAG, "deviceConnect (AndroidTv): onConnectFailed");
                    }

                    @Override
                    public void onConfigureSuccess(Device device) {
                        FL.d(TAG, "deviceConnect (AndroidTv): onConfigureSuccess");
                    }

                    @Override
                    public void onConfigureFailure(Device device) {
                        FL.d(TAG, "deviceConnect (AndroidTv): onConfigureFailure");
                    }
                }, handler);
                if (tv.getAssignTv() != null) {
                    tv.getAssignTv().getDevice().addListener(assignTvListener);
                    tv.getAssignTv().getDevice().setPairingType(DeviceService.PairingType.MIXED);
                    tv.getAssignTv().getDevice().connect();
                }
            }
            break;
            case TYPE_AMAZON_ADB: {
                // The ADB connect uses getIpConnect(); on success apps are fetched and queued keys
                // are drained. Power state for this type is picked up by checkAmazonAdbTv on its
                // next tick while polling is on.
                adbUtils.connect(tv.getName(), tv.getIpConnect(), new AdbUtils.AdbConnectionCallback() {
                    @Override
                    public void onConnected() {
                        getApps(tv, false, false);
                        sendCommandFromBuffer();
                    }
                });
                if (tv.getAssignTv() != null) {
                    tv.getAssignTv().getDevice().addListener(assignTvListener);
                    tv.getAssignTv().getDevice().setPairingType(DeviceService.PairingType.MIXED);
                    tv.getAssignTv().getDevice().connect();
                }
            }
            break;
            case TYPE_HISENSE: {
                // Same callback shape as TYPE_ANDROID_TV; onApps also turns the client's app list
                // into stored app entries through UtilsTvApps and then refreshes notification and
                // widget.
                hisenseTvConnectManager.controlStart(tv, Utils.getDeviceName(), new HisenseTvConnectManager.ControlInterface() {
                    @Override
                    public void onConnected(str_tv savedTv) {
                        if (tv == null || tv.getDeviceListId() != savedTv.getDeviceListId()) {
                            return;
                        }
                        FL.d(TAG, "deviceConnect (Hisense): onConnected");
                        checkTvProcess = false;
                        checkTv();
                        sendCommandFromBuffer();
                        getApps(savedTv, false, false);
                    }

                    @Override
                    public void onDisconnected(str_tv savedTv) {
                        FL.d(TAG, "deviceConnect (Hisense): onDisconnected");
                    }

                    @Override
                    public void onApps(str_tv savedTv, List<str_hisense_app> apps) {
                        if (tv == null || tv.getDeviceListId() != savedTv.getDeviceListId()) {
                            return;
                        }
                        UtilsTvApps.getHisenseVidaaApps(getApplicationContext(), preferences, savedTv, apps, new UtilsTvApps.HisenseVidaaApp() {
                            @Override
                            public void refresh() {
                                refreshNotification();
                                refreshWidget();
                            }
                        });
                    }
                }, handler);
                if (tv.isStatic()) {
                    tv.getDevice().setLastKnownIPAddress(tv.getStaticIp());
                    tv.getDevice().setIpAddress(tv.getStaticIp());
                    tv.getDevice().getServiceByName("DLNA").getServiceDescription().setIpAddress(tv.getStaticIp());
                }
                tv.getDevice().addListener(deviceListener);
                tv.getDevice().setPairingType(DeviceService.PairingType.MIXED);
                tv.getDevice().connect();
            }
            break;
        }
        // Starts or restarts the 1 s idle loop for every type.
        workerLeft();
    }

    /**
     * Filled by setVolumeControl. Both disconnect methods unsubscribe and null them, so a later
     * setVolumeControl starts without old subscriptions.
     */
    private ServiceSubscription<VolumeControl.VolumeListener> serviceVolume;
    private ServiceSubscription<VolumeControl.MuteListener> serviceMute;

    /**
     * Picks which device reports volume: for TYPE_ROKU the assigned TV, and none at all without
     * one; for other types tv's own device. Each subscription is made only when the device lists
     * the matching capability, and its updates go to preferences plus a broadcast.
     */
    private void setVolumeControl() {
        ConnectableDevice device = null;
        switch (tv.getType()) {
            case TYPE_ROKU:
                if (tv.getAssignTv() != null && tv.getAssignTv().getDevice() != null) {
                    device = tv.getAssignTv().getDevice();
                    break;
                }
                return;
            default:
                device = tv.getDevice();
        }
        if (device.getCapabilities() != null && device.hasCapability("VolumeControl.Subscribe")) {
            serviceVolume = device.getCapability(VolumeControl.class).subscribeVolume(new VolumeControl.VolumeListener() {
                @Override
                public void onSuccess(Float volume) {
                    Log.i(TAG, "VOL: " + volume);
                    preferences.setVolume(volume);
                    CommonBroadcast.connectVolumeChange(getApplicationContext());
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Log.e(TAG, "subscribeVolume onError", error);
                }
            });
        }
        if (device.getCapabilities() != null && device.hasCapability("VolumeControl.Mute.Subscribe")) {
            serviceMute = device.getCapability(VolumeControl.class).subscribeMute(new VolumeControl.MuteListener() {
                @Override
                public void onSuccess(Boolean aBoolean) {
                    Log.i(TAG, "mute: " + aBoolean);
                    preferences.setMute(aBoolean);
                    // A mute report also marks the API as working.
                    preferences.setApiWorks(true);
                    CommonBroadcast.connectMuteChange(getApplicationContext());
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Log.e(TAG, "subscribeMute onError", error);
                }
            });
        }
    }

    /**
     * When the TV is known to be on, power is sent as an ordinary queued key. Wake-on-LAN is sent
     * only for premium users; otherwise a premium prompt is broadcast. When no tv is loaded, the
     * stored device is connected first and Wake-on-LAN follows 2000 ms later, which leaves time
     * for the 500 ms connect debounce to set tv.
     */
    private void powerOn() {
        if (isTvOn) {
            // The power key goes through the buffer like any other key, so it keeps its place
            // behind keys already queued.
            cmdBuffer.add(new str_cmd(CommandUniversal.KEY_POWER, false));
            sendCommandFromBuffer();
        } else {
            if (tv == null && preferences.getPremium()) {
                connectByDeviceId(-1);
                handler.postDelayed(this::turnOn, 2000);
            } else {
                if (preferences.getPremium()) {
                    turnOn();
                } else {
                    CommonBroadcast.tvPremiumFeature(getApplicationContext());
                }
            }
        }
    }

    private void turnOn() {
        if (tv == null) {
            FL.d(TAG, "WakeOnLan: tv not set.");
            Log.i(TAG, "WakeOnLan: tv not set.");
            return;
        }
        new Thread(() -> {
            try {
                ConnectPreferences prefBind = new ConnectPreferences(getApplicationContext());
                String ip = tv.getIp();
                if (tv.getType() == str_tv.DeviceType.TYPE_ROKU && !tv.getRokuInfo().isTv()) {
                    if (tv.getAssignTv() == null) {
                        FL.d(TAG, "WakeOnLan: roku stick not assign tv.");
                        Log.i(TAG, "WakeOnLan: roku stick not assign tv.");
                        return;
                    }
                    ip = tv.getAssignTv().getDevice().getLastKnownIPAddress();
                }
                // The magic packet is addressed by MAC, so without a stored MAC nothing can be
                // sent.
                String mac = prefBind.getMacAddress(ip);
                if (mac == null) {
                    FL.d(TAG, "WakeOnLan: mac address not found.");
                    Log.i(TAG, "WakeOnLan: mac address not found.");
                    return;
                }
                FL.d(TAG, "WakeOnLan try... ip: " + "255.255.255.255" + ", mac: " + mac.toUpperCase());
                Log.i(TAG, "WakeOnLan try... ip: " + "255.255.255.255" + ", mac: " + mac.toUpperCase());
                // runnableCheckTv is replaced from this worker thread, while the check itself
                // still runs on the main looper.
                if (runnableCheckTv != null) {
                    handler.removeCallbacks(runnableCheckTv);
                }
                runnableCheckTv = this::checkTv;
                handler.postDelayed(runnableCheckTv, 5000);
                WakeOnLan.sendWakeOnLan("255.255.255.255", mac.toUpperCase());
            } catch (Exception e) {
                e.printStackTrace();
                FL.d(TAG, "WakeOnLan error: " + e.getMessage());
                Log.i(TAG, "WakeOnLan error: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Drains cmdBuffer one command per call and reschedules itself 100 ms later until the buffer
     * is empty, which spaces keys out. A failing command is logged and still removed, so one bad
     * key does not block the queue. With tv null it returns without rescheduling, and the queue
     * waits for a connect callback. Example: three keys queued at once go out at about 0, 100 and
     * 200 ms.
     */
    private void sendCommandFromBuffer() {
        if (cmdBuffer.size() == 0) {
            return;
        }
        if (tv == null) {
            return;
        }
        try {
            FL.d(TAG, "try send cmd: " + cmdBuffer.get(0).getCmd().name());
            sendCommand(cmdBuffer.get(0));
            FL.d(TAG, "cmd " + cmdBuffer.get(0).getCmd().name() + " OK!");
        } catch (Exception e) {
            FL.d(TAG, "cmd " + cmdBuffer.get(0).getCmd().name() + " error: " + e.getMessage());
            e.printStackTrace();
        }
        cmdBuffer.remove(0);
        if (runnableBuffer != null) {
            handler.removeCallbacks(runnableBuffer);
        }
        runnableBuffer = this::sendCommandFromBuffer;
        handler.postDelayed(runnableBuffer, 100);
    }

    /**
     * Play/pause state tracked by the worker itself; it starts as true.
     */
    private boolean isPlay = true;

    /**
     * KEY_PLAY alternates: while isPlay is true it is sent as KEY_PAUSE, and the flag flips on
     * each KEY_PLAY; an explicit KEY_PAUSE sets the flag false. Example from the start: PLAY,
     * PLAY, PAUSE, PLAY go out as PAUSE, PLAY, PAUSE, PLAY. The passed command object itself is
     * changed.
     */
    private void sendCommand(final str_cmd cmd) {
        if (cmd.getCmd() == CommandUniversal.KEY_PLAY) {
            if (isPlay) {
                cmd.setCmd(CommandUniversal.KEY_PAUSE);
            }
            isPlay = !isPlay;
        }
        if (cmd.getCmd() == CommandUniversal.KEY_PAUSE) {
            isPlay = false;
        }
        // Each type hands the command and the power flag to its own client. Where a session can
        // have an assigned TV, that TV's device is passed as an extra target, null when there is
        // none, and a TYPE_ROKU that is itself a TV passes its own device in both places.
        switch (tv.getType()) {
            case TYPE_TIZEN_HJ:
            case TYPE_TIZEN_NEW:
            case TYPE_TIZEN_OLD:
                cmd.getCmd().sendTizen(isTvOn, webSocketSamsung);
                break;
            case TYPE_ANDROID_TV:
                if (tv.getAssignTv() == null) {
                    cmd.getCmd().sendAndroidTv(isTvOn, androidTvConnectManager, null);
                    break;
                }
                cmd.getCmd().sendAndroidTv(isTvOn, androidTvConnectManager, tv.getAssignTv().getDevice());
                break;
            case TYPE_NETCAST:
            case TYPE_WEBOS:
                cmd.getCmd().sendWebOs(isTvOn, tv.getDevice());
                break;
            case TYPE_ROKU:
                if (tv.getRokuInfo().isTv()) {
                    cmd.getCmd().sendRoku(isTvOn, tv.getDevice(), tv.getDevice());
                    break;
                }
                cmd.getCmd().sendRoku(isTvOn, tv.getDevice(), (tv.getAssignTv() != null) ? tv.getAssignTv().getDevice() : null);
                break;
            case TYPE_AMAZON_ADB:
                cmd.getCmd().sendFireTv(isTvOn, adbUtils, (tv.getAssignTv() != null) ? tv.getAssignTv().getDevice() : null);
                break;
            case TYPE_HISENSE:
                cmd.getCmd().sendHisenseVidaa(isTvOn, hisenseTvConnectManager);
                break;
        }
    }

    /**
     * Starts SSDP discovery for the five listed services. If a search is already running it is
     * stopped and those services unregistered first, then they are registered again, and the
     * listener is added and discovery started 400 ms later.
     */
    private void findTv() {
        if (!DiscoveryManager.isInstance()) {
            DiscoveryManager.init(getApplicationContext());
        }
        DiscoveryManager.getInstance().setPairingLevel(DiscoveryManager.PairingLevel.ON);
        if (DiscoveryManager.getInstance().isSearching()) {
            DiscoveryManager.getInstance().removeListener(discoveryListener);
            DiscoveryManager.getInstance().stop();
            Map<String, String> deviceServices = new HashMap<String, String>();
            deviceServices.put("com.connectsdk.service.RokuService", "com.connectsdk.discovery.provider.SSDPDiscoveryProvider");
            deviceServices.put("com.connectsdk.service.DLNAService", "com.connectsdk.discovery.provider.SSDPDiscoveryProvider");
            deviceServices.put("com.connectsdk.service.DIALService", "com.connectsdk.discovery.provider.SSDPDiscoveryProvider");
            deviceServices.put("com.connectsdk.service.WebOSTVService", "com.connectsdk.discovery.provider.SSDPDiscoveryProvider");
            deviceServices.put("com.connectsdk.service.NetcastTVService", "com.connectsdk.discovery.provider.SSDPDiscoveryProvider");
            for (Map.Entry<String, String> entry : deviceServices.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                try {
                    DiscoveryManager.getInstance().unregisterDeviceService(Class.forName(key), Class.forName(value));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        Map<String, String> deviceServices = new HashMap<String, String>();
        deviceServices.put("com.connectsdk.service.RokuService", "com.connectsdk.discovery.provider.SSDPDiscoveryProvider");
        deviceServices.put("com.connectsdk.service.DLNAService", "com.connectsdk.discovery.provider.SSDPDiscoveryProvider");
        deviceServices.put("com.connectsdk.service.DIALService", "com.connectsdk.discovery.provider.SSDPDiscoveryProvider");
        deviceServices.put("com.connectsdk.service.WebOSTVService", "com.connectsdk.discovery.provider.SSDPDiscoveryProvider");
        deviceServices.put("com.connectsdk.service.NetcastTVService", "com.connectsdk.discovery.provider.SSDPDiscoveryProvider");
        for (Map.Entry<String, String> entry : deviceServices.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            try {
                // The service and provider classes are resolved from their names; a class that
                // cannot be found is logged and skipped.
                DiscoveryManager.getInstance().registerDeviceService(
                        (Class<? extends DeviceService>) Class.forName(key),
                        (Class<? extends DiscoveryProvider>) Class.forName(value));
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        handler.postDelayed(() -> {
            Log.i(TAG, "DiscoveryManager start");
            DiscoveryManager.getInstance().addListener(discoveryListener);
            DiscoveryManager.getInstance().start();
        }, 400);
    }

    /**
     * Service names are tested in a fixed order, so a device carrying several gets the first
     * match: the "Roku" service leads to checkRoku, then "webOS TV" to TYPE_WEBOS, then "Netcast
     * TV" to TYPE_NETCAST. Other devices are classified from their service description, by the
     * manufacturer and location XML tests below, and the rest by model name.
     */
    private void deviceFound(final ConnectableDevice device) {
        if (device.getServiceByName("Roku") != null) {
            checkRoku(device);
        } else if (device.getServiceByName("webOS TV") != null) {
            deviceUpdate(device, str_tv.DeviceType.TYPE_WEBOS);
            deviceUpdateTvOnly(device, str_tv.DeviceType.TYPE_WEBOS);
        } else if (device.getServiceByName("Netcast TV") != null) {
            deviceUpdate(device, str_tv.DeviceType.TYPE_NETCAST);
            deviceUpdateTvOnly(device, str_tv.DeviceType.TYPE_NETCAST);
        } else {
            // A device with a "DLNA" service is also offered to the DLNA list, whatever it is
            // classified as below.
            if (device.getServiceByName("DLNA") != null) {
                deviceUpdateTvOnly(device, str_tv.DeviceType.TYPE_DLNA);
            }
            if (device.getServiceDescription() != null) {
                String manufacturer = device.getServiceDescription().getManufacturer();
                String xml = device.getServiceDescription().getLocationXML();
                // The manufacturer is compared case-insensitively, and the location XML is
                // lowercased before the substring test.
                if ((manufacturer != null && manufacturer.equalsIgnoreCase("hisense")) ||
                        (xml != null && xml.toLowerCase().contains("vidaa_support"))) {
                    Log.i(TAG, "hisense");
                    /** check duplication */
                    for (int i = 0; i < hisenseTvDevices.size(); i++) {
                        if (hisenseTvDevices.get(i).getIpAddress().equals(device.getIpAddress())) {
                            Log.i(TAG, "hisense duplicate");
                            return;
                        }
                    }
                    hisenseTvDevices.add(device);
                    deviceUpdate(device, str_tv.DeviceType.TYPE_HISENSE);
                    deviceUpdateTvOnly(device, str_tv.DeviceType.TYPE_HISENSE);
                } else if (manufacturer != null && manufacturer.equalsIgnoreCase("Amazon")) {
                    Log.i(TAG, "Amazon");
                    /** check duplication */
                    for (int i = 0; i < amazonTvDevices.size(); i++) {
                        if (amazonTvDevices.get(i).getIpAddress().equals(device.getIpAddress())) {
                            Log.i(TAG, "Amazon duplicate");
                            return;
                        }
                    }
                    amazonTvDevices.add(device);
                    deviceUpdate(device, str_tv.DeviceType.TYPE_AMAZON_ADB);
                } else {
                    // Model names UtilsTv does not accept go to the checkGoogleTv probe. Accepted
                    // ones are split by the letter UtilsTv.modelId returns: A to F is saved at
                    // once as TYPE_TIZEN_OLD, H or J is probed by checkDeviceHJ, and any other
                    // letter by checkDevice. Example: a model id of "J" goes to checkDeviceHJ.
                    if (!UtilsTv.isSamsungTv(device.getModelName())) {
                        checkGoogleTv(device);
                    } else {
                        String model = UtilsTv.modelId(device.getModelName());
                        if (model.equalsIgnoreCase("A")
                                || model.equalsIgnoreCase("B")
                                || model.equalsIgnoreCase("C")
                                || model.equalsIgnoreCase("D")
                                || model.equalsIgnoreCase("E")
                                || model.equalsIgnoreCase("F")) {
                            Log.i(TAG, "Samsung Old model: " + device.getModelName());
                            FL.d(TAG, "Samsung Old model: " + device.getModelName());
                            deviceUpdate(device, str_tv.DeviceType.TYPE_TIZEN_OLD);
                            deviceUpdateTvOnly(device, str_tv.DeviceType.TYPE_TIZEN_OLD);
                        } else if (model.equalsIgnoreCase("H") || model.equalsIgnoreCase("J")) {
                            Log.i(TAG, "Samsung HJ model: " + device.getModelName());
                            FL.d(TAG, "Samsung HJ model: " + device.getModelName());
                            checkDeviceHJ(device);
                        } else {
                            checkDevice(device);
                        }
                    }
                }
            } else {
                // Without a service description the same model-name split is applied.
                if (!UtilsTv.isSamsungTv(device.getModelName())) {
                    checkGoogleTv(device);
                } else {
                    String model = UtilsTv.modelId(device.getModelName());
                    if (model.equalsIgnoreCase("A")
                            || model.equalsIgnoreCase("B")
                            || model.equalsIgnoreCase("C")
                            || model.equalsIgnoreCase("D")
                            || model.equalsIgnoreCase("E")
                            || model.equalsIgnoreCase("F")) {
                        Log.i(TAG, "Samsung Old model: " + device.getModelName());
                        FL.d(TAG, "Samsung Old model: " + device.getModelName());
                        deviceUpdate(device, str_tv.DeviceType.TYPE_TIZEN_OLD);
                        deviceUpdateTvOnly(device, str_tv.DeviceType.TYPE_TIZEN_OLD);
                    } else if (model.equalsIgnoreCase("H") || model.equalsIgnoreCase("J")) {
                        Log.i(TAG, "Samsung HJ model: " + device.getModelName());
                        FL.d(TAG, "Samsung HJ model: " + device.getModelName());
                        checkDeviceHJ(device);
                    } else {
                        checkDevice(device);
                    }
                }
            }
        }
    }

    /**
     * A placeholder with only the IP is cached before the async info request, so repeat sightings
     * are dropped. A result replaces the placeholder with the full info and saves the device as
     * TYPE_ROKU; a null result leaves the placeholder, so that IP is not probed again in this run.
     */
    public void checkRoku(ConnectableDevice device) {
        Log.i(TAG, "checkRoku");
        /** check duplication */
        for (int i = 0; i < rokuDevices.size(); i++) {
            if (rokuDevices.get(i).getIp().equals(device.getIpAddress())) {
                Log.i(TAG, "roku duplicate");
                return;
            }
        }

        rokuDevices.add(new str_roku_info(device.getIpAddress()));
        new AsyncRokuInfo(device.getIpAddress()) {
            @Override
            public void onPostExecute(str_roku_info info) {
                if (info == null) {
                    return;
                }
                for (int i = 0; i < rokuDevices.size(); i++) {
                    if (rokuDevices.get(i).getIp().equals(device.getIpAddress())) {
                        rokuDevices.remove(i);
                        break;
                    }
                }
                info.setIp(device.getIpAddress());
                rokuDevices.add(info);
                deviceUpdate(device, str_tv.DeviceType.TYPE_ROKU);
            }
        };
    }

    /**
     * Same placeholder pattern. A confirmed result replaces the placeholder by removing it and
     * appending the result, then the device is saved as TYPE_TIZEN_HJ; otherwise it falls through
     * to checkGoogleTv with the placeholder left in place.
     */
    public void checkDeviceHJ(ConnectableDevice device) {
        Log.i(TAG, "checkDeviceHJ Samsung");
        /** check duplication */
        for (int i = 0; i < samsungDevices.size(); i++) {
            if (samsungDevices.get(i).getIp().equals(device.getIpAddress())) {
                Log.i(TAG, "SamsungHJ duplicate");
                return;
            }
        }

        samsungDevices.add(new str_samsung_tv(false, device.getIpAddress()));
        new AsyncGetSamsungTvInfo(device.getIpAddress()) {
            @Override
            public void onPostExecute(str_samsung_tv samsungTv) {
                if (samsungTv.isSamsung()) {
                    for (int i = 0; i < samsungDevices.size(); i++) {
                        if (samsungDevices.get(i).getIp().equals(device.getIpAddress())) {
                            samsungDevices.remove(i);
                            break;
                        }
                    }
                    samsungDevices.add(samsungTv);
                    deviceUpdate(device, str_tv.DeviceType.TYPE_TIZEN_HJ);
                    deviceUpdateTvOnly(device, str_tv.DeviceType.TYPE_TIZEN_HJ);
                } else {
                    checkGoogleTv(device);
                }
            }
        };
    }

    /**
     * Like checkDeviceHJ, but the placeholder is replaced in place with set and the type is
     * TYPE_TIZEN_NEW.
     */
    public void checkDevice(ConnectableDevice device) {
        Log.i(TAG, "checkDevice Samsung new or other");
        /** check duplication */
        for (int i = 0; i < samsungDevices.size(); i++) {
            if (samsungDevices.get(i).getIp().equals(device.getIpAddress())) {
                Log.i(TAG, "Samsung new or other duplicate");
                return;
            }
        }

        samsungDevices.add(new str_samsung_tv(false, device.getIpAddress()));
        new AsyncGetSamsungTvInfo(device.getIpAddress()) {
            @Override
            public void onPostExecute(str_samsung_tv samsungTv) {
                if (samsungTv.isSamsung()) {
                    FL.d(TAG, "Samsung Tizen: " + device.getModelName());
                    for (int i = 0; i < samsungDevices.size(); i++) {
                        if (samsungDevices.get(i).getIp().equals(device.getIpAddress())) {
                            samsungDevices.set(i, samsungTv);
                            break;
                        }
                    }
                    deviceUpdate(device, str_tv.DeviceType.TYPE_TIZEN_NEW);
                    deviceUpdateTvOnly(device, str_tv.DeviceType.TYPE_TIZEN_NEW);
                } else {
                    checkGoogleTv(device);
                }
            }
        };
    }

    /**
     * The device is cached before the probe and never removed, so each IP is probed at most once
     * per run whatever the answer. A positive answer saves it as TYPE_ANDROID_TV; a negative one
     * only logs.
     */
    public void checkGoogleTv(ConnectableDevice device) {
        Log.i(TAG, "checkGoogleTv");
        /** check duplication */
        for (int i = 0; i < googleTvDevices.size(); i++) {
            if (googleTvDevices.get(i).getIpAddress().equals(device.getIpAddress())) {
                Log.i(TAG, "GoogleTv duplicate");
                return;
            }
        }

        googleTvDevices.add(device);
        new AsyncAndroidTvDetect(device.getIpAddress()) {
            @Override
            public void onPostExecute(Boolean isAndroidTv) {
                if (isAndroidTv) {
                    FL.d(TAG, "Android TV: " + device.getModelName());
                    deviceUpdate(device, str_tv.DeviceType.TYPE_ANDROID_TV);
                    deviceUpdateTvOnly(device, str_tv.DeviceType.TYPE_ANDROID_TV);
                } else {
                    FL.d(TAG, "UNKNOWN: " + device.getModelName());
                }
            }
        };
    }

    /**
     * Maintains the DLNA preference list. The guards let only TYPE_DLNA calls for devices without
     * a "Roku" service through, so calls with other types return without change, and each DLNA
     * device is stored as a plain entry with that type.
     */
    private void deviceUpdateTvOnly(ConnectableDevice device, str_tv.DeviceType type) {
        if (device.getServiceByName("Roku") != null) {
            Log.i(TAG, "deviceUpdateTvOnly: " + device.getFriendlyName() + " | " + device.getServiceId());
            return;
        }
        if (type == str_tv.DeviceType.TYPE_HISENSE) {
            return;
        }
        if (type == str_tv.DeviceType.TYPE_ANDROID_TV) {
            return;
        }
        if (device.getServiceByName("DLNA") != null) {
            if (type == str_tv.DeviceType.TYPE_WEBOS || type == str_tv.DeviceType.TYPE_NETCAST) {
                return;
            }
        }
        if (type != str_tv.DeviceType.TYPE_DLNA) {
            return;
        }
        str_tv savedTv = null;
        final ConnectPreferences prefBind = new ConnectPreferences(getApplicationContext());
        if (type == str_tv.DeviceType.TYPE_TIZEN_HJ || type == str_tv.DeviceType.TYPE_TIZEN_NEW) {
            str_samsung_tv samsungTv = null;
            for (int i = 0; i < samsungDevices.size(); i++) {
                if (samsungDevices.get(i).getIp().equals(device.getIpAddress())) {
                    samsungTv = samsungDevices.get(i);
                    break;
                }
            }
            // Entries built from discovery carry device list id -1; a real id is given only by
            // pairingStart.
            savedTv = new str_tv(-1, device.getIpAddress(), prefBind.getMacAddress(device.getIpAddress()), device.getFriendlyName(), device.getModelName(), type, device, samsungTv);
        } else if (type == str_tv.DeviceType.TYPE_ROKU) {
            str_roku_info rokuInfo = null;
            for (int i = 0; i < rokuDevices.size(); i++) {
                if (rokuDevices.get(i).getIp().equals(device.getIpAddress())) {
                    rokuInfo = rokuDevices.get(i);
                    break;
                }
            }
            savedTv = new str_tv(-1, device.getIpAddress(), prefBind.getMacAddress(device.getIpAddress()), device.getFriendlyName(), device.getModelName(), type, device, rokuInfo);
        } else {
            savedTv = new str_tv(-1, device.getIpAddress(), prefBind.getMacAddress(device.getIpAddress()), device.getFriendlyName(), device.getModelName(), type, device);
        }

        // Merge rule: an entry with the same IP and type, or the same UUID, is replaced by the new
        // one; otherwise the new entry is appended. The list is written back and the UI is told
        // through foundDlna.
        List<str_tv> savedTvs = preferences.getDevices(PreferencesDevices.PrefDevices.DLNA);
        /** check duplication */
        boolean dup = false;
        for (int i = 0; i < savedTvs.size(); i++) {
            if (savedTvs.get(i).getIp().equals(savedTv.getIp()) && savedTvs.get(i).getType() == savedTv.getType()) {
                savedTvs.set(i, savedTv);
                dup = true;
                break;
            }
            /** match by UUID */
            if (!dup) {
                if (savedTvs.get(i).getUuid().equals(savedTv.getUuid())) {
                    savedTvs.set(i, savedTv);
                    dup = true;
                    break;
                }
            }
            /**
             * LG: an existing entry with the same IP is kept as is,
             * an unknown entry with the same IP is replaced by the LG one
             */
            if ((savedTvs.get(i).getType() == str_tv.DeviceType.TYPE_WEBOS || savedTvs.get(i).getType() == str_tv.DeviceType.TYPE_NETCAST) && savedTvs.get(i).getIp().equals(savedTv.getIp())) {
                dup = true;
                break;
            }
            if (savedTvs.get(i).getType() == str_tv.DeviceType.TYPE_UNKNOWN) {
                if ((savedTv.getType() == str_tv.DeviceType.TYPE_WEBOS || savedTv.getType() == str_tv.DeviceType.TYPE_NETCAST) && savedTvs.get(i).getIp().equals(savedTv.getIp())) {
                    savedTvs.set(i, savedTv);
                    dup = true;
                    break;
                }
            }
        }
        if (!dup) {
            savedTvs.add(savedTv);
        }
        preferences.setDevices(savedTvs, PreferencesDevices.PrefDevices.DLNA);
        CommonBroadcast.foundDlna(getApplicationContext());
    }

    /**
     * Builds an entry with id -1 for the FOUND list, attaching the cached per-IP info for
     * TYPE_TIZEN_HJ, TYPE_TIZEN_NEW and TYPE_ROKU, and merges it by IP plus type or by UUID. It
     * then follows address changes of saved devices: a USER entry with the same model name,
     * friendly name and type but another IP takes the new IP and device object.
     */
    private void deviceUpdate(ConnectableDevice device, str_tv.DeviceType type) {
        Log.i(TAG, "deviceUpdate: " + device.getFriendlyName() + " | " + device.getIpAddress() + " | " + type.name());
        str_tv savedTv = null;
        final ConnectPreferences prefBind = new ConnectPreferences(getApplicationContext());
        if (type == str_tv.DeviceType.TYPE_TIZEN_HJ || type == str_tv.DeviceType.TYPE_TIZEN_NEW) {
            str_samsung_tv samsungTv = null;
            for (int i = 0; i < samsungDevices.size(); i++) {
                if (samsungDevices.get(i).getIp().equals(device.getIpAddress())) {
                    samsungTv = samsungDevices.get(i);
                    break;
                }
            }
            // The cached info may still be the placeholder or absent; the lookup takes the first
            // entry with this IP, or null.
            savedTv = new str_tv(-1, device.getIpAddress(), prefBind.getMacAddress(device.getIpAddress()), device.getFriendlyName(), device.getModelName(), type, device, samsungTv);
        } else if (type == str_tv.DeviceType.TYPE_ROKU) {
            str_roku_info rokuInfo = null;
            for (int i = 0; i < rokuDevices.size(); i++) {
                if (rokuDevices.get(i).getIp().equals(device.getIpAddress())) {
                    rokuInfo = rokuDevices.get(i);
                    break;
                }
            }
            savedTv = new str_tv(-1, device.getIpAddress(), prefBind.getMacAddress(device.getIpAddress()), device.getFriendlyName(), device.getModelName(), type, device, rokuInfo);
        } else {
            savedTv = new str_tv(-1, device.getIpAddress(), prefBind.getMacAddress(device.getIpAddress()), device.getFriendlyName(), device.getModelName(), type, device);
        }

        List<str_tv> savedTvs = preferences.getDevices(PreferencesDevices.PrefDevices.FOUND);
        /** check duplication */
        boolean dup = false;
        for (int i = 0; i < savedTvs.size(); i++) {
            if (savedTvs.get(i).getIp().equals(savedTv.getIp()) && savedTvs.get(i).getType() == savedTv.getType()) {
                savedTvs.set(i, savedTv);
                dup = true;
                break;
            }
            /** match by UUID */
            if (!dup) {
                if (savedTvs.get(i).getUuid().equals(savedTv.getUuid())) {
                    savedTvs.set(i, savedTv);
                    dup = true;
                    break;
                }
            }
        }
        if (!dup) {
            savedTvs.add(savedTv);
        }
        preferences.setDevices(savedTvs, PreferencesDevices.PrefDevices.FOUND);
        CommonBroadcast.foundTV(getApplicationContext());

        List<str_tv> savedTvsUser = preferences.getDevices(PreferencesDevices.PrefDevices.USER);
        boolean isSave = false;
        String ip = null;
        try {
            ip = device.getIpAddress();
            for (int i = 0; i < savedTvsUser.size(); i++) {
                if (savedTvsUser.get(i).getDevice().getModelName().equals(device.getModelName())
                        && savedTvsUser.get(i).getDevice().getFriendlyName().equals(device.getFriendlyName())
                        && savedTvsUser.get(i).getType() == type) {
                    final String oldIp = savedTvsUser.get(i).getIp();
                    if (!(oldIp != null && oldIp.equals(ip))) {
                        Log.i(TAG, "Device: " + device.getFriendlyName() + ": UPD ip address from " + oldIp + " to " + ip);
                        savedTvsUser.get(i).setType(type);
                        savedTvsUser.get(i).setIp(ip);
                        savedTvsUser.get(i).setDevice(device);
                        isSave = true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Check ip devices error!", e);
            e.printStackTrace();
        }
        // The USER list is written back only when at least one entry changed.
        if (isSave) {
            preferences.setDevices(savedTvsUser, PreferencesDevices.PrefDevices.USER);
            Log.i(TAG, "IP address updated!");
        }
    }

    /**
     * Closes every client whatever the current type, so switching types does not leave an old
     * session open. Subscriptions are dropped first, and deviceListener is removed before the
     * device disconnects, so it does not react to this disconnect.
     */
    private void deviceDisconnect() {
        Log.i(TAG, "deviceDisconnect");
        FL.d(TAG, "deviceDisconnect: -> disconnect()");
        if (serviceVolume != null) {
            serviceVolume.unsubscribe();
            serviceVolume = null;
        }
        if (serviceMute != null) {
            serviceMute.unsubscribe();
            serviceMute = null;
        }
        if (tv != null && tv.getDevice() != null) {
            tv.getDevice().removeListener(deviceListener);
            tv.getDevice().disconnect();
        }
        if (webSocketSamsung != null) {
            webSocketSamsung.disconnect();
        }
        if (androidTvConnectManager != null) {
            androidTvConnectManager.controlDisconnect();
        }
        if (hisenseTvConnectManager != null) {
            hisenseTvConnectManager.controlDisconnect();
        }
        if (adbUtils != null) {
            adbUtils.disconnect();
        }
    }

    /**
     * Drops the volume and mute subscriptions as well, since setVolumeControl may have made them
     * on the assigned device. The assigned device is disconnected only when it reports connected.
     */
    private void assignTvDisconnect() {
        Log.i(TAG, "assignTvDisconnect");
        if (serviceVolume != null) {
            serviceVolume.unsubscribe();
            serviceVolume = null;
        }
        if (serviceMute != null) {
            serviceMute.unsubscribe();
            serviceMute = null;
        }
        if (tv != null && tv.getAssignTv() != null && tv.getAssignTv().getDevice() != null && tv.getAssignTv().getDevice().isConnected()) {
            tv.getAssignTv().getDevice().removeListener(assignTvListener);
            tv.getAssignTv().getDevice().disconnect();
        }
    }

    /**
     * The pairing target gets a new device list id from the current time in ms; it becomes the
     * saved device's id, unique as long as two pairings are more than 1 ms apart. TYPE_TIZEN_OLD
     * is saved at once with no handshake, and so is a Roku TV, with no assigned TV; a Roku stick
     * waits for cmd_paring_roku_tv to attach a TV.
     */
    private void pairingStart(str_tv savedTv) {
        tvPairing = savedTv;
        tvPairing.setDevice_list_id(System.currentTimeMillis());
        switch (tvPairing.getType()) {
            case TYPE_TIZEN_HJ:
                pairingSamsungHJ();
                break;
            case TYPE_TIZEN_NEW:
                pairingConnectTizen();
                break;
            case TYPE_TIZEN_OLD: {
                final List<str_tv> savedTvs = preferences.getDevices(PreferencesDevices.PrefDevices.USER);
                savedTvs.add(tvPairing);
                preferences.setDevices(savedTvs, PreferencesDevices.PrefDevices.USER);
                preferences.setCurrent(tvPairing.getDeviceListId(), false);
                CommonBroadcast.connectDone(getApplicationContext(), tvPairing.getUuid());
            }
            break;
            case TYPE_NETCAST:
            case TYPE_WEBOS:
                pairingConnectLg();
                break;
            case TYPE_AMAZON_ADB:
                pairingConnectFireTv();
                break;
            case TYPE_HISENSE:
                pairingHisenseTv();
                break;
            case TYPE_ANDROID_TV:
                pairingAndroidTv();
                break;
            case TYPE_ROKU:
                if (tvPairing.getRokuInfo().isTv()) {
                    pairingAssignTv(null);
                }
                break;
        }
    }

    /**
     * Finishes pairing for sessions that can have an assigned TV: attaches savedTv (null for
     * none), appends tvPairing to the USER list, makes it current with power off and broadcasts
     * done. TYPE_ANDROID_TV and TYPE_AMAZON_ADB then close their pairing connection.
     */
    private void pairingAssignTv(str_tv savedTv) {
        if (tvPairing == null) {
            return;
        }
        tvPairing.setAssignTv(savedTv);
        List<str_tv> savedTvs = preferences.getDevices(PreferencesDevices.PrefDevices.USER);
        savedTvs.add(tvPairing);
        preferences.setDevices(savedTvs, PreferencesDevices.PrefDevices.USER);
        preferences.setCurrent(tvPairing.getDeviceListId(), false);
        CommonBroadcast.connectDone(getApplicationContext(), tvPairing.getUuid());
        switch (tvPairing.getType()) {
            case TYPE_ANDROID_TV:
                paringDisconnect();
                break;
            case TYPE_AMAZON_ADB:
                paringDisconnect();
                break;
        }
    }

    /**
     * Routes a user-entered PIN to the pairing path of tvPairing's type; other types ignore it.
     */
    private void pairingPin(String pin) {
        if (tvPairing == null) {
            return;
        }
        switch (tvPairing.getType()) {
            case TYPE_TIZEN_HJ:
                pairingSamsungHJpin(pin);
                break;
            case TYPE_ANDROID_TV:
                androidTvConnectManager.pairingSecret(pin);
                break;
            case TYPE_HISENSE:
                hisenseTvConnectManager.pairingSecret(pin);
                break;
            case TYPE_NETCAST:
            case TYPE_WEBOS:
                tvPairing.getDevice().sendPairingKey(pin);
                break;
        }
    }

    private void pairingCancel() {
        if (tvPairing == null) {
            return;
        }
        paringDisconnect();
    }

    /**
     * Restarts the device connection with the pairing listener and PIN_CODE pairing. The connect
     * runs 500 ms after any disconnect above, and the result arrives in paringDeviceListener.
     */
    private void pairingConnectLg() {
        if (tvPairing == null) {
            return;
        }
        if (tvPairing.getDevice().isConnected()) {
            tvPairing.getDevice().removeListener(paringDeviceListener);
            tvPairing.getDevice().disconnect();
        }
        tvPairing.getDevice().addListener(paringDeviceListener);
        tvPairing.getDevice().setPairingType(DeviceService.PairingType.PIN_CODE);
        handler.postDelayed(() -> tvPairing.getDevice().connect(), 500);
    }

    private void pairingConnectFireTv() {
        if (tvPairing == null) {
            return;
        }
        // After the ADB connect, pairingConnectFireTvCheck asks whether the connection was
        // confirmed; cmd_paring_amazon_confirm runs the same check again later.
        adbUtils.connect(tvPairing.getName(), tvPairing.getIpConnect(), this::pairingConnectFireTvCheck);
    }

    private void pairingConnectFireTvCheck() {
        adbUtils.checkConfirm(new AdbUtils.AdbCallback() {
            @Override
            public void onSuccess(String output) {
                Log.i(TAG, "PARING | onSuccess: " + output);
                // Success only broadcasts the confirmation; nothing is saved in this method.
                CommonBroadcast.connectAmazonConfirm(getApplicationContext(), tvPairing.getUuid());
            }

            @Override
            public void onFail(String error) {
                Log.d(TAG, "PARING | pairingConnectFireTvCheck onFail: " + error);
            }
        });
    }

    /**
     * The client carries out the exchange, and pairingPin forwards the PIN to it. On success the
     * device the client returns, not tvPairing, is appended to USER and made current; in both
     * outcomes the pairing session is then closed.
     */
    private void pairingHisenseTv() {
        hisenseTvConnectManager.pairingStart(tvPairing, Utils.getDeviceName(), (success, savedTv) -> {
            if (success) {
                final List<str_tv> savedTvs = preferences.getDevices(PreferencesDevices.PrefDevices.USER);
                savedTvs.add(savedTv);
                preferences.setDevices(savedTvs, PreferencesDevices.PrefDevices.USER);
                preferences.setCurrent(savedTv.getDeviceListId(), false);
                CommonBroadcast.connectDone(getApplicationContext(), savedTv.getUuid());
                paringDisconnect();
            } else {
                CommonBroadcast.connectFailed(getApplicationContext(), "");
                paringDisconnect();
            }
        });
    }

    /**
     * Success or an existing pairing replaces tvPairing with the client's device, giving it a
     * default str_android_tv(1) when it has none, and broadcasts connectAssignTv; the save waits
     * for pairingAssignTv. The listed failures broadcast the status name and close pairing.
     */
    private void pairingAndroidTv() {
        androidTvConnectManager.pairingStart(tvPairing, Utils.getDeviceName(), (tvPairingStatus, savedTv) -> {
            switch (tvPairingStatus) {
                case SUCCEEDED:
                case ALREADY_PAIRING: {
                    if (savedTv.getAndroidTv() == null) {
                        savedTv.setAndroidTv(new str_android_tv(1));
                    }
                    tvPairing = savedTv;
                    CommonBroadcast.connectAssignTv(getApplicationContext(), savedTv.getUuid());
                }
                break;
                case FAILED_SECRET:
                case FAILED_CANCELED:
                case FAILED_CONNECTION:
                    CommonBroadcast.connectFailed(getApplicationContext(), tvPairingStatus.name());
                    paringDisconnect();
                    break;
            }
        });
    }

    /**
     * Uses a second socket client created on first use, and connects with an empty token. The
     * device is saved only when onToken delivers a token, after which the client is closed 1 s
     * later; a disconnect broadcasts the confirmation error after 1 s.
     */
    private void pairingConnectTizen() {
        if (paringWebSocketSamsung == null) {
            paringWebSocketSamsung = new WebSocketSamsung(getApplicationContext(), preferences.getDebug()) {
                @Override
                public void onConnect(str_tv savedTv) {
                    Log.i(TAG, "PARING | tizen onConnect");
                }

                @Override
                public void onDisconnect() {
                    Log.i(TAG, "PARING | tizen onDisconnect");
                    handler.postDelayed(() -> {
                        CommonBroadcast.connectFailed(getApplicationContext(), getApplicationContext().getString(R.string.connect_samsung_confirm_error));
                    }, 1000);
                }

                @Override
                public void onToken(long deviceListId, String token) {
                    if (tvPairing == null) {
                        return;
                    }
                    tvPairing.getSamsungTv().setToken(token);
                    final List<str_tv> savedTvs = preferences.getDevices(PreferencesDevices.PrefDevices.USER);
                    savedTvs.add(tvPairing);
                    preferences.setDevices(savedTvs, PreferencesDevices.PrefDevices.USER);
                    preferences.setCurrent(tvPairing.getDeviceListId(), false);
                    CommonBroadcast.connectDone(getApplicationContext(), tvPairing.getUuid());
                    handler.postDelayed(() -> {
                        paringWebSocketSamsung.disconnect();
                        paringWebSocketSamsung = null;
                    }, 1000);
                }

                @Override
                public void onApiWorks(str_tv savedTv) {

                }

                @Override
                public void onTouchEnable(long deviceListId, boolean touchEnable) {

                }

                @Override
                public void onVoiceEnable(long deviceListId, boolean voiceEnable) {

                }

                @Override
                public void onApps(long deviceListId, List<str_app_data_item> apps) {

                }

                @Override
                public void onAppIcon(long deviceListId, str_app_icon_data iconData) {

                }
            };
        }
        // A connection left from an earlier attempt is closed before connecting again.
        if (paringWebSocketSamsung.isConnect()) {
            paringWebSocketSamsung.disconnect();
        }
        paringWebSocketSamsung.connect(tvPairing, "", Utils.getDeviceName());
    }

    /**
     * Asks the device at tvPairing's IP to show a PIN; the PIN comes back through cmd_paring_pin
     * and pairingSamsungHJpin. A non-null result is shown as a toast.
     */
    private void pairingSamsungHJ() {
        FL.d("pairTVHJ", "--start--");
        FL.d("pairTVHJ", tvPairing.toString());
        new AsyncRequestPin(tvPairing.getIp()) {
            @Override
            public void onPostExecute(String result) {
                if (result != null) {
                    Toast.makeText(getApplicationContext(), "AsyncRequestPin: " + result, Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    private void pairingSamsungHJpin(String pin) {
        // The client id is the ANDROID_ID followed by the current time in ms, so each attempt
        // sends a new id.
        final String clientId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID) + System.currentTimeMillis();
        new AsyncHelloServer(String.valueOf(tvPairing.getDeviceListId()), tvPairing.getIp(), pin, clientId) {
            @Override
            public void onPostExecute(int status, String token, String tokenKey) {
                // The PIN screen is hidden before the status is checked, so it closes on failure
                // too. Status 0 is the success case: token and key are stored on tvPairing, which
                // is appended to USER and made current.
                hidePinCode(tvPairing);
                if (status != 0) {
                    Toast.makeText(getApplicationContext(), "Please, send logs", Toast.LENGTH_LONG).show();
                    return;
                }
                tvPairing.getSamsungTv().setTokenHJ(token, tokenKey);
                final List<str_tv> savedTvs = preferences.getDevices(PreferencesDevices.PrefDevices.USER);
                savedTvs.add(tvPairing);
                preferences.setDevices(savedTvs, PreferencesDevices.PrefDevices.USER);
                preferences.setCurrent(tvPairing.getDeviceListId(), false);
                CommonBroadcast.connectDone(getApplicationContext(), tvPairing.getUuid());
            }
        };
    }

    private void hidePinCode(final str_tv tv) {
        FL.d("pairTVHJ", "--hidePinCode--");
        FL.d("pairTVHJ", tv.toString());
        new AsyncHidePin(tv.getIp()) {
            @Override
            public void onPostExecute(String result) {

            }
        };
    }

    /**
     * Closes the pairing session of tvPairing's type and clears tvPairing, so later PIN or cancel
     * commands are ignored. For TYPE_AMAZON_ADB this disconnects adbUtils, the same client the
     * live session uses; TYPE_TIZEN_OLD and TYPE_ROKU have no pairing session.
     */
    private void paringDisconnect() {
        if (tvPairing == null) {
            return;
        }
        switch (tvPairing.getType()) {
            case TYPE_TIZEN_HJ:
                hidePinCode(tvPairing);
                break;
            case TYPE_TIZEN_NEW:
                if (paringWebSocketSamsung != null) {
                    paringWebSocketSamsung.disconnect();
                    paringWebSocketSamsung = null;
                }
                break;
            case TYPE_ANDROID_TV:
                androidTvConnectManager.pairingCancel();
                break;
            case TYPE_HISENSE:
                hisenseTvConnectManager.pairingCancel();
                break;
            case TYPE_NETCAST:
            case TYPE_WEBOS:
                tvPairing.getDevice().removeListener(paringDeviceListener);
                tvPairing.getDevice().disconnect();
                break;
            case TYPE_AMAZON_ADB:
                adbUtils.disconnect();
                break;
            case TYPE_TIZEN_OLD:
            case TYPE_ROKU:
                break;
        }
        tvPairing = null;
    }

    /**
     * Keeps doWork's thread alive while the work runs on the main looper. isStop is checked every
     * 5 s, so doWork can return up to 5 s after the stop, and an interrupt only logs.
     */
    private void lockProcess() {
        while (!isStop) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Idle watchdog that runs every 1 s. It stops the job when no media server is running,
     * timeLastCmd is above 0 and the mode's limit has passed. Example in remote mode: last key at
     * time t, the stop happens on the first tick after t + 300000 ms; in search mode after t +
     * 15000 ms. With timeLastCmd at -1 or 0 it keeps rescheduling.
     */
    private void workerLeft() {
        int time = 0;
        switch (workerMode) {
            case 0:
                time = timeServiceRemote;
                break;
            case 1:
                time = timeServiceSearch;
                break;
        }
        if (mediaServer == null && timeLastCmd > 0 && System.currentTimeMillis() > timeLastCmd + time) {
            Log.i(TAG, "widgetLeft: stop");
            stopForegroundConnect();
            return;
        }
        if (runnableLastCmd != null) {
            handler.removeCallbacks(runnableLastCmd);
        }
        runnableLastCmd = this::workerLeft;
        handler.postDelayed(runnableLastCmd, 1000);
    }

    /**
     * Shuts discovery down and destroys the DiscoveryManager singleton, so a later findTv has to
     * init it again, which its isInstance check does. The rest runs on the main looper: widget
     * back to mode 1, polling and idle loop stopped, power stored as off, session closed, then
     * workerStop.
     */
    private void stopForegroundConnect() {
        Log.i(TAG, "stopForeground");
        DiscoveryManager.getInstance().removeListener(discoveryListener);
        DiscoveryManager.getInstance().stop();
        DiscoveryManager.destroy();
        handler.post(() -> {
            preferences.setWidgetMode(1);
            refreshWidget();
            isServiceWork = false;
            if (runnableLastCmd != null) {
                handler.removeCallbacks(runnableLastCmd);
            }
            if (runnableCheckTv != null) {
                handler.removeCallbacks(runnableCheckTv);
            }
            isTvOn = false;
            if (tv != null) {
                preferences.setCurrent(tv.getDeviceListId(), isTvOn);
            }
            deviceDisconnect();
            workerStop();
        });
    }

    /**
     * Setting isStop ends lockProcess. When WorkManager never asked for foreground info, doWork's
     * own workerClose runs after lockProcess returns, so cleanup and cancelling happen here only
     * once foregroundInfoFuture exists.
     */
    private void workerStop() {
        isStop = true;
        if (foregroundInfoFuture != null) {
            workerClose();
            UtilsWorker.cancelWorkers(getApplicationContext());
        }
    }

    /**
     * True while a power check is in flight, so checkTv does not start another. Each checker
     * clears it when done, and the connect callbacks clear it before forcing a check.
     */
    private boolean checkTvProcess;

    /**
     * Power poll every 2 s while isServiceWork is set and not in search mode. Each tick starts the
     * checker for tv's type unless one is in flight, and then reschedules itself, so a slow
     * threaded check only skips ticks. The early returns end the loop, because nothing reschedules
     * it there.
     */
    private void checkTv() {
        if (!isServiceWork) {
            return;
        }
        if (workerMode == 1) {
            return;
        }
        Log.i(TAG, "checkTv");
        if (tv != null && !checkTvProcess) {
            checkTvProcess = true;
            switch (tv.getType()) {
                case TYPE_TIZEN_HJ:
                case TYPE_TIZEN_NEW:
                case TYPE_TIZEN_OLD:
                    checkSamsungTv();
                    break;
                case TYPE_ANDROID_TV:
                    checkTvAndroid();
                    break;
                case TYPE_ROKU:
                    checkRokuTv();
                    break;
                case TYPE_NETCAST:
                case TYPE_WEBOS:
                    checkTvLg();
                    break;
                case TYPE_AMAZON_ADB:
                    checkAmazonAdbTv();
                    break;
                case TYPE_HISENSE:
                    checkHisenseTv();
                    break;
            }
        }
        if (runnableCheckTv != null) {
            handler.removeCallbacks(runnableCheckTv);
        }
        runnableCheckTv = this::checkTv;
        handler.postDelayed(runnableCheckTv, 2000);
    }

    /**
     * Power is the client's connected flag. On a change the flag is stored, listeners and the
     * widget are told, and a change to off calls connectByDeviceId(-1) to reconnect the same tv.
     */
    private void checkHisenseTv() {
        try {
            final boolean tvOn = hisenseTvConnectManager != null && hisenseTvConnectManager.isConnected();
            // The log prints seconds left before the remote idle stop. Example: timeLastCmd 100000
            // and now 250000 give (100000 + 300000 - 250000) / 1000 = 150 s.
            Log.i(TAG, "checkTv (Hisense Vidaa): " + tvOn + " | timeLastCmd: " + (timeLastCmd == -1 ? "in app" : "left " + ((timeLastCmd + timeServiceRemote) - System.currentTimeMillis()) / 1000 + " sec"));
            if (tvOn != isTvOn) {
                isTvOn = tvOn;
                preferences.setCurrent(tv.getDeviceListId(), isTvOn);
                CommonBroadcast.connectConnect(getApplicationContext());
                FL.d(TAG, "checkTv (Hisense Vidaa) change state. isTvOn: " + isTvOn);
                refreshWidget();
                if (!tvOn) {
                    connectByDeviceId(-1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkTvProcess = false;
    }

    /**
     * Same state handling as checkHisenseTv, with power read from adbUtils' connected flag.
     */
    private void checkAmazonAdbTv() {
        try {
            final boolean tvOn = adbUtils != null && adbUtils.isConnected();
            Log.i(TAG, "checkTv (Amazon Adb): " + tvOn + " | timeLastCmd: " + (timeLastCmd == -1 ? "in app" : "left " + ((timeLastCmd + timeServiceRemote) - System.currentTimeMillis()) / 1000 + " sec"));
            if (tvOn != isTvOn) {
                isTvOn = tvOn;
                preferences.setCurrent(tv.getDeviceListId(), isTvOn);
                CommonBroadcast.connectConnect(getApplicationContext());
                FL.d(TAG, "checkTv (Amazon Adb) change state. isTvOn: " + isTvOn);
                refreshWidget();
                if (!tvOn) {
                    connectByDeviceId(-1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkTvProcess = false;
    }

    /**
     * The probe with ApiRoku.checkIp runs on a new thread, and an exception from it counts as off.
     * The reconnect is posted back to the main looper, while isTvOn, the stored state and
     * checkTvProcess are written from the probe thread.
     */
    private void checkRokuTv() {
        new Thread(() -> {
            try {
                boolean tvOn = false;
                if (tv != null) {
                    try {
                        tvOn = ApiRoku.checkIp(tv.getDevice());
                    } catch (Exception ignore) {
                    }
                }
                Log.i(TAG, "checkTv (Roku): " + tvOn + " | timeLastCmd: " + (timeLastCmd == -1 ? "in app" : "left " + ((timeLastCmd + timeServiceRemote) - System.currentTimeMillis()) / 1000 + " sec"));
                if (tvOn != isTvOn) {
                    isTvOn = tvOn;
                    preferences.setCurrent(tv.getDeviceListId(), isTvOn);
                    CommonBroadcast.connectConnect(getApplicationContext());
                    FL.d(TAG, "checkTv (Roku) change state. isTvOn: " + isTvOn);
                    refreshWidget();
                    if (!tvOn) {
                        handler.post(() -> {
                            connectByDeviceId(-1);
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            checkTvProcess = false;
        }).start();
    }

    /**
     * Power counts as on when the socket reports connected, and also when the client has no
     * current device yet, so a client that has not started does not cause an off transition and a
     * reconnect.
     */
    private void checkSamsungTv() {
        try {
            final boolean tvOn = webSocketSamsung != null && (webSocketSamsung.getCurrentTv() == null || webSocketSamsung.isConnect());
            Log.i(TAG, "checkTv (Tizen): " + tvOn + " | timeLastCmd: " + (timeLastCmd == -1 ? "in app" : "left " + ((timeLastCmd + timeServiceRemote) - System.currentTimeMillis()) / 1000 + " sec"));
            if (tvOn != isTvOn) {
                isTvOn = tvOn;
                preferences.setCurrent(tv.getDeviceListId(), isTvOn);
                CommonBroadcast.connectConnect(getApplicationContext());
                FL.d(TAG, "checkTv (Samsung) change state. isTvOn: " + isTvOn);
                refreshWidget();
                if (!tvOn) {
                    connectByDeviceId(-1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkTvProcess = false;
    }

    /**
     * Same state handling as checkHisenseTv, with power read from androidTvConnectManager's
     * connected flag.
     */
    private void checkTvAndroid() {
        try {
            final boolean tvOn = androidTvConnectManager != null && androidTvConnectManager.isConnected();
            Log.i(TAG, "checkTv (AndroidTv): " + tvOn + " | timeLastCmd: " + (timeLastCmd == -1 ? "in app" : "left " + ((timeLastCmd + timeServiceRemote) - System.currentTimeMillis()) / 1000 + " sec"));
            if (tvOn != isTvOn) {
                isTvOn = tvOn;
                preferences.setCurrent(tv.getDeviceListId(), isTvOn);
                CommonBroadcast.connectConnect(getApplicationContext());
                FL.d(TAG, "checkTv (AndroidTv) change state. isTvOn: " + isTvOn);
                refreshWidget();
                if (!tvOn) {
                    connectByDeviceId(-1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkTvProcess = false;
    }

    /**
     * Probes with ApiLg.checkIp on its own thread, and only when the device carries a "Netcast TV"
     * or "webOS TV" service; otherwise, or on a probe exception, power counts as off. The
     * reconnect is posted to the main looper as in checkRokuTv.
     */
    private void checkTvLg() {
        new Thread(() -> {
            try {
                boolean tvOn = false;
                if (tv != null) {
                    DeviceService deviceService = tv.getDevice().getServiceByName("Netcast TV");
                    if (deviceService == null) {
                        deviceService = tv.getDevice().getServiceByName("webOS TV");
                    }
                    if (deviceService != null) {
                        try {
                            tvOn = ApiLg.checkIp(tv.getDevice());
                        } catch (Exception ignore) {
                        }
                    }
                }
                Log.i(TAG, "checkTv (LG): " + tvOn + " | timeLastCmd: " + (timeLastCmd == -1 ? "in app" : "left " + ((timeLastCmd + timeServiceRemote) - System.currentTimeMillis()) / 1000 + " sec"));
                if (tvOn != isTvOn) {
                    isTvOn = tvOn;
                    preferences.setCurrent(tv.getDeviceListId(), isTvOn);
                    CommonBroadcast.connectConnect(getApplicationContext());
                    FL.d(TAG, "checkTv (LG) change state. isTvOn: " + isTvOn);
                    refreshWidget();
                    if (!tvOn) {
                        handler.post(() -> {
                            connectByDeviceId(-1);
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            checkTvProcess = false;
        }).start();
    }

    /**
     * Fetches the app list for savedTv's type, mostly through UtilsTvApps with a refresh callback
     * that rebuilds notification and widget. For TYPE_TIZEN_HJ and TYPE_TIZEN_NEW, UtilsTvApps
     * gets callbacks to send the request over the socket and to test the socket, and the answer
     * arrives in onApps. TYPE_HISENSE asks its client, whose answer arrives in the onApps of
     * controlStart; TYPE_TIZEN_OLD fetches nothing.
     */
    public void getApps(final str_tv savedTv, final boolean erase, boolean eraseIcons) {
        switch (savedTv.getType()) {
            case TYPE_TIZEN_HJ:
            case TYPE_TIZEN_NEW:
                UtilsTvApps.getSamsungApps(getApplicationContext(), preferences, savedTv, erase, eraseIcons, new UtilsTvApps.SamsungApp() {
                    @Override
                    public void getApps() {
                        try {
                            Gson gson = new Gson();
                            str_ws_send_cmd_get_app cmdGetApps = new str_ws_send_cmd_get_app();
                            webSocketSamsung.write(gson.toJson(cmdGetApps));
                        } catch (Exception e) {
                            e.printStackTrace();
                            FL.d(TAG, "getApps error: " + e.getMessage());
                        }
                    }

                    @Override
                    public boolean isConnected() {
                        // The socket counts as usable only with a current device and both
                        // connection flags set.
                        return webSocketSamsung.getCurrentTv() != null && webSocketSamsung.isConnect() && webSocketSamsung.isConnectWs();
                    }

                    @Override
                    public void refresh() {
                        refreshNotification();
                        refreshWidget();
                    }
                }, handler);
                break;
            case TYPE_TIZEN_OLD:
                break;
            case TYPE_NETCAST:
            case TYPE_WEBOS:
                UtilsTvApps.getLgApps(getApplicationContext(), preferences, savedTv, new UtilsTvApps.LgApp() {
                    @Override
                    public void refresh() {
                        refreshNotification();
                        refreshWidget();
                    }
                });
                break;
            case TYPE_ROKU:
                UtilsTvApps.getRokuApps(
                        getApplicationContext(),
                        preferences,
                        savedTv,
                        new UtilsTvApps.RokuApp() {
                            @Override
                            public void refresh() {
                                refreshNotification();
                                refreshWidget();
                            }
                        });
                break;
            case TYPE_AMAZON_ADB:
                UtilsTvApps.getAmazonApps(
                        getApplicationContext(),
                        adbUtils,
                        preferences,
                        savedTv,
                        new UtilsTvApps.AmazonApp() {
                            @Override
                            public void refresh() {
                                refreshNotification();
                                refreshWidget();
                            }
                        });
                break;
            case TYPE_ANDROID_TV:
                UtilsTvApps.getAndroidTvApps(
                        getApplicationContext(),
                        preferences,
                        savedTv,
                        new UtilsTvApps.AndroidTvApp() {
                            @Override
                            public void refresh() {
                                refreshNotification();
                                refreshWidget();
                            }
                        });
                break;
            case TYPE_HISENSE:
                hisenseTvConnectManager.getApps();
                break;
        }
    }

    /**
     * Launches an app on the session's type. TYPE_TIZEN_HJ goes through DIAL with the stored app
     * id; TYPE_TIZEN_NEW apps flagged isRunHttp use DIAL for the listed ids and
     * AsyncOpenSamsungApp otherwise, and the rest get a socket launch message. TYPE_AMAZON_ADB
     * opens installed apps and otherwise opens the store link; TYPE_TIZEN_OLD does nothing.
     */
    private void appOpen(final str_tv savedTv, final AppUniversal appUniversal) {
        switch (savedTv.getType()) {
            case TYPE_TIZEN_HJ: {
                launchAppDial(appUniversal.getAppSamsung().getAppId());
            }
            break;
            case TYPE_TIZEN_NEW: {
                if (appUniversal.getAppSamsung().isRunHttp()) {
                    // The listed ids are mapped to the DIAL names launchAppDial handles; any other
                    // id goes to AsyncOpenSamsungApp with the device's connect IP.
                    switch (appUniversal.getAppSamsung().getAppId()) {
                        case "3201907018807":
                        case "11101200001":
                            launchAppDial("netflix");
                            break;
                        case "3201512006785":
                        case "3201910019365":
                            launchAppDial("amazon");
                            break;
                        default:
                            new AsyncOpenSamsungApp(savedTv.getIpConnect(), appUniversal.getAppSamsung().getAppId(), appUniversal.getAppSamsung().getName());
                            break;
                    }
                } else {
                    try {
                        Gson gson = new Gson();
                        str_ws_send_cmd_launch_app cmdLaunchApp = new str_ws_send_cmd_launch_app(appUniversal.getAppSamsung());
                        webSocketSamsung.write(gson.toJson(cmdLaunchApp));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            case TYPE_ANDROID_TV: {
                androidTvConnectManager.runApp(appUniversal.getAppInfo());
            }
            break;
            case TYPE_HISENSE: {
                hisenseTvConnectManager.runApp(appUniversal.getAppInfo());
            }
            break;
            case TYPE_TIZEN_OLD:
                break;
            case TYPE_ROKU: {
                try {
                    // A device without the RokuService capability ends in the catch, which only
                    // logs.
                    savedTv.getDevice().getCapability(RokuService.class).launchApp(appUniversal.getAppInfo().getId(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            case TYPE_NETCAST:
            case TYPE_WEBOS: {
                try {
                    savedTv.getDevice().getCapability(Launcher.class).launchAppWithInfo(appUniversal.getAppInfo(), null, null);
                } catch (Exception ignore) {
                }
            }
            break;
            case TYPE_AMAZON_ADB: {
                if (appUniversal.getAppInfo().isInstall()) {
                    adbUtils.openApp(appUniversal.getAppInfo().getId());
                } else {
                    adbUtils.marketApp(appUniversal.getAppInfo().getAppLink());
                }
            }
            break;
        }
    }

    /**
     * Finds a DIAL service on a discovered device whose IP equals tv's connect IP, so it works
     * only after discovery has reported that device in this run. Three ids are handled: two use
     * the service's dedicated launch methods and the third launches a fixed DIAL app name; any
     * other id does nothing.
     */
    private void launchAppDial(String id) {
        try {
            FL.d(TAG, "APP_RUN DIAL: " + id);
            Log.i(TAG, "APP_RUN DIAL: " + id);
            DeviceService deviceService = null;
            for (int i = 0; i < devicesConnect.size(); i++) {
                if (devicesConnect.get(i).getIpAddress().equals(tv.getIpConnect())) {
                    deviceService = devicesConnect.get(i).getServiceByName("DIAL");
                    if (deviceService != null) {
                        break;
                    }
                }
            }
            if (deviceService == null) {
                FL.d(TAG, "APP_RUN DIAL service not found");
                Log.i(TAG, "APP_RUN DIAL service not found");
                return;
            }
            DIALService dialService = (DIALService) deviceService;
            switch (id) {
                case "netflix":
                    dialService.launchNetflix("", new Launcher.AppLaunchListener() {
                        @Override
                        public void onSuccess(LaunchSession launchSession) {
                            Log.i("DEBUG", "success");
                            FL.d(TAG, "APP_NETFLIX OK");
                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                            FL.d(TAG, "APP_NETFLIX error: " + error.getMessage());
                            Log.i("DEBUG", "error: " + error.getMessage());
                        }
                    });
                    break;
                case "youtube":
                    dialService.launchYouTube("", new Launcher.AppLaunchListener() {
                        @Override
                        public void onSuccess(LaunchSession launchSession) {
                            Log.i("DEBUG", "success");
                            FL.d(TAG, "APP_YOUTUBE OK");
                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                            FL.d(TAG, "APP_YOUTUBE error: " + error.getMessage());
                            Log.i("DEBUG", "error: " + error.getMessage());
                        }
                    });
                    break;
                case "amazon":
                    dialService.launchApp("AmazonInstantVideo", new Launcher.AppLaunchListener() {
                        @Override
                        public void onSuccess(LaunchSession launchSession) {
                            Log.i("DEBUG", "success");
                            FL.d(TAG, "APP_AMAZON OK");
                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                            FL.d(TAG, "APP_AMAZON error: " + error.getMessage());
                            Log.i("DEBUG", "error: " + error.getMessage());
                        }
                    });
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FL.d(TAG, "APP_RUN error: " + e.getMessage());
        }
    }

    /**
     * tvChannelsIcon is broadcast on progress updates and again at the end, so the UI can redraw
     * icons as they arrive.
     */
    private void getChannelsIcons() {
        new AsyncGetLgChannelIcons(getApplicationContext()) {
            @Override
            public void onPostUpdate() {
                CommonBroadcast.tvChannelsIcon(getApplicationContext());
            }

            @Override
            public void onPostExecute() {
                CommonBroadcast.tvChannelsIcon(getApplicationContext());
            }
        };
    }

    /**
     * Keeps the media server alive in a 1 s loop while the last media use is within 240000 ms;
     * past that it stops the server, resets the play state and ends the loop by not rescheduling.
     * A server that fails to start is logged and tried again on the next tick, and while one runs
     * workerLeft does not stop the job.
     */
    private void serverRun() {
        Log.i(TAG, "MediaServer check");
        if (System.currentTimeMillis() - preferences.getMediaServerLastTime() > timeMediaServer) {
            Log.i(TAG, "MediaServer Stop.");
            if (mediaServer != null) {
                mediaServer.stop();
                mediaServer = null;
                mediaPlayState = MediaControl.PlayStateStatus.Unknown;
            }
            return;
        }
        if (mediaServer == null) {
            try {
                mediaServer = new MediaServer(getApplicationContext());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (runnableMediaServer != null) {
            handler.removeCallbacks(runnableMediaServer);
        }
        runnableMediaServer = this::serverRun;
        handler.postDelayed(runnableMediaServer, 1000);
    }

    /**
     * Creates the high-performance wifi lock once. With reference counting, each acquire needs its
     * own release before the lock is freed.
     */
    private void getWifiLock() {
        if (wm == null) {
            wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                wwl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "RemoteTV:LockWiFi");
                wwl.setReferenceCounted(true);
            }
        }
    }

    private void getPowerLock() {
        if (pm == null) {
            pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                pwl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "RemoteTV:LockPower");
                pwl.setReferenceCounted(true);
            }
        }
    }

    /**
     * Acquires or releases the wifi lock
     *
     * @param lock - enable or disable
     */
    private void wifiLock(boolean lock) {
        getWifiLock();
        if (wwl == null) {
            return;
        }
        try {
            if (lock) {
                wwl.acquire();
            } else {
                wwl.release();
            }
            // lockWifi changes only when acquire or release did not throw, so a release on a lock
            // whose count is already zero leaves it as it was.
            lockWifi = lock;
        } catch (Exception ignore) {
        }
    }

    /**
     * Acquires (for 5 minutes) or releases the wake lock
     *
     * @param lock - enable or disable
     */
    @SuppressLint("WakelockTimeout")
    private void powerLock(boolean lock) {
        getPowerLock();
        if (pwl == null) {
            return;
        }
        try {
            if (lock) {
                // The timeout is 5 * 60 * 1000 = 300000 ms, after which the system frees this
                // acquire even without a release.
                pwl.acquire(5 * 60 * 1000);
            } else {
                pwl.release();
            }
            // lockPower changes only when acquire or release did not throw.
            lockPower = lock;
        } catch (Exception ignore) {
        }
    }

    /**
     * Refresh widget
     */
    private void refreshWidget() {
        try {
            Log.i(TAG, "refreshWidget");
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
            // Sends an update broadcast to WidgetControls for its placed ids and marks the grid
            // data changed; with no widgets placed nothing is sent. Errors are only logged.
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), WidgetControls.class));
            if (ids != null && ids.length > 0) {
                Intent intent = new Intent(getApplicationContext(), WidgetControls.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                getApplicationContext().sendBroadcast(intent);
                AppWidgetManager.getInstance(getApplicationContext()).notifyAppWidgetViewDataChanged(ids, R.id.WIDGET_GRID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Listener on the session's discovered device object. When the device is ready it subscribes
     * volume, drains queued keys, forces a power check, and stores the session as ready and on.
     * The app list is fetched here except for the TIZEN types, TYPE_ANDROID_TV and TYPE_HISENSE,
     * whose client connect callbacks call getApps (a no-op for TYPE_TIZEN_OLD).
     */
    private final ConnectableDeviceListener deviceListener = new ConnectableDeviceListener() {
        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
            Log.d(TAG, "deviceListener | onPairingRequired: Connected to " + device.getFriendlyName() + " [" + device.getIpAddress() + "]");
        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            Log.d(TAG, "deviceListener | onConnectFailed " + device.getFriendlyName() + " [" + device.getIpAddress() + "]");
        }

        @Override
        public void onDeviceReady(ConnectableDevice device) {
            Log.d(TAG, "deviceListener | onPairingSuccess " + device.getFriendlyName() + " [" + device.getIpAddress() + "]");
            if (tv == null) {
                Log.d(TAG, "deviceListener | onPairingSuccess -disconnect");
                return;
            }
            setVolumeControl();
            sendCommandFromBuffer();
            checkTvProcess = false;
            checkTv();
            preferences.setReviewReady(true);
            preferences.setCurrent(tv.getDeviceListId(), true);
            CommonBroadcast.connectReady(getApplicationContext());
            switch (tv.getType()) {
                case TYPE_TIZEN_HJ:
                case TYPE_TIZEN_NEW:
                case TYPE_TIZEN_OLD:
                case TYPE_ANDROID_TV:
                case TYPE_HISENSE:
                    break;
                default:
                    getApps(tv, false, false);
                    break;
            }
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            Log.d(TAG, "deviceListener | Device Disconnected " + device.getFriendlyName() + " [" + device.getIpAddress() + "]");
            // A null tv means the session was cleared, as in search mode, so the event is ignored.
            if (tv == null) {
                Log.d(TAG, "deviceListener | Device Disconnected -disconnect");
                return;
            }
            preferences.setCurrent(tv.getDeviceListId(), false);
            preferences.setReviewReady(false);
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {

        }
    };

    /**
     * Listener on the assigned TV. When it is ready, volume is subscribed and, if it carries one
     * of the two TV service names, its device object is stored in the saved entry so the fresh
     * connection data persists. A failure or disconnect tears down only the assigned connection.
     */
    private final ConnectableDeviceListener assignTvListener = new ConnectableDeviceListener() {
        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
            Log.d(TAG, "assignTvListener | onPairingRequired: Connected to " + device.getFriendlyName() + " [" + device.getIpAddress() + "]");
        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            Log.d(TAG, "assignTvListener | onConnectFailed " + device.getFriendlyName() + " [" + device.getIpAddress() + "]");
            assignTvDisconnect();
        }

        @Override
        public void onDeviceReady(ConnectableDevice device) {
            Log.d(TAG, "assignTvListener | onPairingSuccess " + device.getFriendlyName() + " [" + device.getIpAddress() + "]");
            setVolumeControl();
            DeviceService deviceService = device.getServiceByName("Netcast TV");
            if (deviceService == null) {
                deviceService = device.getServiceByName("webOS TV");
            }
            if (deviceService != null) {
                tv.getAssignTv().setDevice(device);
                preferences.updateDevice(tv, PreferencesDevices.PrefDevices.USER);
            }
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            Log.d(TAG, "assignTvListener | Device Disconnected " + device.getFriendlyName() + " [" + device.getIpAddress() + "]");
            assignTvDisconnect();
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {

        }
    };

    /**
     * Listener used only by pairingConnectLg for TYPE_NETCAST and TYPE_WEBOS. Ready means pairing
     * succeeded: tvPairing is appended to USER, made current with power on, and pairing is closed.
     * A failure broadcasts the error and closes pairing; a disconnect stores power off and
     * broadcasts the PIN error 1 s later.
     */
    private final ConnectableDeviceListener paringDeviceListener = new ConnectableDeviceListener() {
        @Override
        public void onPairingRequired(ConnectableDevice device, DeviceService service, DeviceService.PairingType pairingType) {
            Log.d(TAG, "PARING | Connected to " + device.getIpAddress());
            switch (pairingType) {
                case FIRST_SCREEN:
                    Log.d(TAG, "PARING | First Screen");
                    break;
                case PIN_CODE:
                case MIXED:
                    Log.d(TAG, "PARING | Pin Code");
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
            Log.d(TAG, "PARING | onConnectFailed");
            CommonBroadcast.connectFailed(getApplicationContext(), error.getMessage());
            paringDisconnect();
        }

        @Override
        public void onDeviceReady(ConnectableDevice device) {
            Log.d(TAG, "PARING | onPairingSuccess");
            final List<str_tv> savedTvs = preferences.getDevices(PreferencesDevices.PrefDevices.USER);
            savedTvs.add(tvPairing);
            preferences.setDevices(savedTvs, PreferencesDevices.PrefDevices.USER);
            preferences.setCurrent(tvPairing.getDeviceListId(), true);
            CommonBroadcast.connectDone(getApplicationContext(), tvPairing.getUuid());
            paringDisconnect();
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {
            Log.d(TAG, "PARING | Device Disconnected");
            if (tvPairing != null) {
                preferences.setCurrent(tvPairing.getDeviceListId(), false);
            }
            handler.postDelayed(() -> CommonBroadcast.connectFailed(getApplicationContext(), getApplicationContext().getString(R.string.connect_lg_pincode_code_error)), 1000);
        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice device, List<String> added, List<String> removed) {

        }
    };

    /**
     * Keeps devicesConnect in step with discovery, with an update replacing the old entry, and
     * classifies each added or updated device again; the per-type IP caches drop repeats, while
     * list entries are merged by IP and type. A removed device whose id matches the session's
     * device closes the session.
     */
    private final DiscoveryManagerListener discoveryListener = new DiscoveryManagerListener() {
        @Override
        public void onDeviceAdded(DiscoveryManager manager, final ConnectableDevice device) {
            Log.i(TAG, "onDeviceAdded: " + device.getFriendlyName() + ", " + device.getIpAddress() + " | " + device.getServiceId() + " | " + device.getId());
            FL.d(TAG, "onDeviceAdded: " + device.getFriendlyName() + ", " + device.getIpAddress() + " | " + device.getServiceId());
            devicesConnect.add(device);
            deviceFound(device);
        }

        @Override
        public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
            Log.i(TAG, "onDeviceUpdated: " + device.getFriendlyName() + ", " + device.getIpAddress() + " | " + device.getServiceId() + " | " + device.getId());
            FL.d(TAG, "onDeviceUpdated: " + device.getFriendlyName() + ", " + device.getIpAddress() + " | " + device.getServiceId());
            devicesConnect.remove(device);
            devicesConnect.add(device);
            deviceFound(device);
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager manager, final ConnectableDevice device) {
            Log.i(TAG, "onDeviceRemoved: " + device.getFriendlyName() + ", " + device.getIpAddress() + " | " + device.getId());
            devicesConnect.remove(device);
            if (tv != null && tv.getDevice() != null && tv.getDevice().getId().equalsIgnoreCase(device.getId())) {
                deviceDisconnect();
            }
        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager manager, final ServiceCommandError error) {
            Log.e(TAG, "onDiscoveryFailed", error);
        }
    };

    /**
     * Replaced on each workerRun and unregistered by workerClose or onStopped.
     */
    private CommandReceiver cmdReceiver;

    /**
     * Dispatches the worker's commands by the "cmd" extra, with parameters in extras named
     * "p_...". Exceptions, including a missing cmd since a switch on a null String throws
     * NullPointerException, are caught and logged.
     */
    public class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String cmd = intent.getStringExtra("cmd");
                Log.i(TAG, "CMD: " + cmd);
                switch (cmd) {
                    case "cmd_background":
                        // cmd_background only records state: the last-command time, -1 when p_time
                        // is missing, and the mode. Switching to mode 1 rebuilds the notification
                        // with the search layout and drops the session by setting tv to null.
                        timeLastCmd = intent.getLongExtra("p_time", -1);
                        final int mode = intent.getIntExtra("p_mode", 0);
                        if (mode != workerMode) {
                            workerMode = mode;
                            refreshNotification();
                            if (workerMode == 1) {
                                deviceDisconnect();
                                tv = null;
                                return;
                            }
                        }
                        return;
                    case "cmd_logs": {
                        // Debug logging defaults to on when p_enable is missing, and it is applied
                        // to both socket clients.
                        boolean debug = intent.getBooleanExtra("p_enable", true);

                        webSocketSamsung.setDebugMode(debug);
                        if (paringWebSocketSamsung != null) {
                            paringWebSocketSamsung.setDebugMode(debug);
                        }
                    }
                    break;
                    case "cmd_disconnect":
                        stopForegroundConnect();
                        break;
                    case "cmd_find":
                        // Enables power polling and starts the idle loop before discovery; in
                        // search mode the 15000 ms limit then applies once timeLastCmd is above 0.
                        isServiceWork = true;
                        workerLeft();
                        findTv();
                        break;
                    case "cmd_show_content": {
                        String url = intent.getStringExtra("p_content");
                        String mimeType = intent.getStringExtra("p_mime_type");
                        String title = intent.getStringExtra("p_name");
                        try {
                            Log.i(TAG, url);
                            final MediaInfo mediaInfo = new MediaInfo.Builder(url, mimeType)
                                    .setTitle(title)
                                    .setDescription("")
                                    .build();
                            // When no server was running, its timestamp is refreshed and its loop
                            // started, and playback waits 3000 ms for it; with a running server
                            // playback is posted with no delay.
                            final boolean isWorkServer = mediaServer != null;
                            if (!isWorkServer) {
                                preferences.updateMediaServerLastTime();
                                serverRun();
                            }
                            mediaTitle = title;
                            handler.postDelayed(() -> {
                                try {
                                    if (tv != null && tv.getDevice() != null) {
                                        // TYPE_AMAZON_ADB plays through adbUtils with URL and MIME
                                        // type only; other types use the device's MediaPlayer
                                        // capability, and a missing capability ends in the catch
                                        // below.
                                        if (tv.getType() == str_tv.DeviceType.TYPE_AMAZON_ADB) {
                                            adbUtils.playMedia(mediaInfo.getUrl(), mediaInfo.getMimeType());
                                        } else {
                                            tv.getDevice().getCapability(MediaPlayer.class).playMedia(mediaInfo, true, new MediaPlayer.LaunchListener() {
                                                @Override
                                                public void onSuccess(MediaPlayer.MediaLaunchObject mediaLaunchObject) {
                                                    Log.i(TAG, "Media load");
                                                }

                                                @Override
                                                public void onError(ServiceCommandError error) {
                                                    Log.i(TAG, error.getMessage(), error);
                                                }
                                            });
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }, isWorkServer ? 0 : 3000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                    case "cmd_paring_start": {
                        // Pairing starts from a FOUND entry matched by UUID; an unknown UUID does
                        // nothing.
                        final String uuid = intent.getStringExtra("p_uuid");
                        final List<str_tv> savedTvs = preferences.getDevices(PreferencesDevices.PrefDevices.FOUND);
                        for (int i = 0; i < savedTvs.size(); i++) {
                            if (savedTvs.get(i).getUuid().equals(uuid)) {
                                pairingStart(savedTvs.get(i));
                                break;
                            }
                        }
                    }
                    break;
                    case "cmd_paring_roku_tv": {
                        final String uuid = intent.getStringExtra("p_uuid");
                        // A null UUID finishes pairing with no assigned TV; otherwise the TV is
                        // looked up in the DLNA list, and an unknown UUID leaves pairing open.
                        if (uuid == null) {
                            pairingAssignTv(null);
                            break;
                        }
                        final List<str_tv> savedTvs = preferences.getDevices(PreferencesDevices.PrefDevices.DLNA);
                        for (int i = 0; i < savedTvs.size(); i++) {
                            if (savedTvs.get(i).getUuid().equals(uuid)) {
                                pairingAssignTv(savedTvs.get(i));
                                break;
                            }
                        }
                    }
                    break;
                    case "cmd_paring_amazon_confirm":
                        pairingConnectFireTvCheck();
                        break;
                    case "cmd_paring_pin": {
                        final String pin = intent.getStringExtra("p_pin");
                        pairingPin(pin);
                    }
                    break;
                    case "cmd_paring_cancel":
                        pairingCancel();
                        break;
                    case "cmd_power":
                        powerOn();
                        break;
                    case "cmd_connect": {
                        // p_device defaults to -1, which connectByDeviceId treats as reconnecting
                        // the current tv or connecting the stored current device; checkTv follows
                        // at once.
                        final long deviceId = intent.getLongExtra("p_device", -1);
                        final boolean reConnect = intent.getBooleanExtra("p_reconnect", false);
                        connectByDeviceId(deviceId, reConnect);
                        checkTv();
                    }
                    break;
                    case "cmd_key": {
                        final CommandUniversal commandUniversal = (CommandUniversal) intent.getSerializableExtra("p_key");
                        final boolean isWidget = intent.getBooleanExtra("p_widget", false);
                        Log.i(TAG, "key: " + commandUniversal.name() + ", isWidget: " + isWidget);
                        isServiceWork = true;
                        // The command time is refreshed only when the idle stop is already armed
                        // (above 0) or the key came from the widget, so keys sent while
                        // timeLastCmd is -1 leave the idle stop off.
                        if (timeLastCmd > 0 || isWidget) {
                            timeLastCmd = System.currentTimeMillis(); // update last cmd time
                        }
                        workerLeft();
                        checkTv();
                        // The key is queued first; with a live, powered session the queue drains
                        // now, otherwise a connect starts and the connect callbacks drain the
                        // queue.
                        cmdBuffer.add(new str_cmd(commandUniversal, isWidget));
                        if (tv != null && isTvOn) {
                            sendCommandFromBuffer();
                        } else {
                            connectByDeviceId(-1);
                        }
                    }
                    break;
                    case "cmd_app": {
                        final Gson gson = new Gson();
                        AppUniversal appUniversal = gson.fromJson(intent.getStringExtra("p_app"), AppUniversal.class);
                        final boolean isWidget = intent.getBooleanExtra("p_widget", false);
                        Log.i(TAG, "app: " + (appUniversal.getAppInfo() != null ? appUniversal.getAppInfo().getName() : appUniversal.getAppSamsung().getName()) + ", isWidget: " + isWidget);
                        isServiceWork = true;
                        // Same timing rule as cmd_key, but the app is not queued: without a live,
                        // powered session this only starts a connect and the app is not opened.
                        if (timeLastCmd > 0 || isWidget) {
                            timeLastCmd = System.currentTimeMillis(); // update last cmd time
                        }
                        workerLeft();
                        checkTv();
                        if (tv != null && isTvOn) {
                            appOpen(tv, appUniversal);
                        } else {
                            connectByDeviceId(-1);
                        }
                    }
                    break;
                    case "cmd_lg_channels": {
                        // Channel commands act only on TYPE_WEBOS sessions; the list is stored
                        // under the current id, then icons are fetched and the UI is told.
                        if (tv == null || tv.getType() != str_tv.DeviceType.TYPE_WEBOS) {
                            return;
                        }
                        try {
                            tv.getDevice().getCapability(TVControl.class).getChannelList(new TVControl.ChannelListListener() {
                                @Override
                                public void onSuccess(List<ChannelInfo> channels) {
                                    preferences.setLGChannels(channels, preferences.getCurrent());
                                    getChannelsIcons();
                                    CommonBroadcast.tvLgChannels(getApplicationContext());
                                }

                                @Override
                                public void onError(ServiceCommandError error) {

                                }
                            });
                        } catch (Exception ignore) {
                        }
                    }
                    break;
                    case "cmd_lg_channel_set": {
                        if (tv == null || tv.getType() != str_tv.DeviceType.TYPE_WEBOS) {
                            return;
                        }
                        // p_channel carries a channel as JSON, rebuilt into ChannelInfo; parse or
                        // capability errors are ignored.
                        String channelData = intent.getStringExtra("p_channel");
                        try {
                            ChannelInfo channelInfo = new ChannelInfo(new JSONObject(channelData));
                            tv.getDevice().getCapability(TVControl.class).setChannel(channelInfo, null);
                        } catch (Exception ignore) {
                        }
                    }
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
