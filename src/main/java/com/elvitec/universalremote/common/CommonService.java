/*
 * Builds broadcast intents that carry a command name under COMMAND plus parameter extras, and
 * either sends them to receivers in this app's own package or returns intents addressed to
 * WidgetReceiver for the caller to use. The string constants are the shared vocabulary of command
 * names and extra keys that senders here and the receiving side must agree on. getLgChannels,
 * sendKey, servicePower and sendOpen first ask UtilsWorker whether the worker tagged TAG_WORKER_TV
 * is scheduled; if it is not, they cancel workers and start one before sending. Of those, all but
 * sendOpen delay the broadcast on a main-thread Handler.
 */
package com.elvitec.universalremote.common;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.elvitec.AppUniversal;
import com.elvitec.CommandUniversal;
import com.elvitec.universalremote.receiver.WidgetReceiver;
import com.elvitec.universalremote.util.UtilsWorker;

public class CommonService {
    /**
     * One main-looper Handler shared by every static call, so delayed callbacks from getLgChannels
     * and sendKey run on the main thread; servicePower posts on the caller's handler instead.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Action set on every intent from workerIntent; the COMMAND extra then names which operation
     * the receiver should perform.
     */
    public static final String ACTION_WORKER_TV = "a_worker_tv";
    public static final String COMMAND = "cmd";
    public static final String CMD_APP_BACKGROUND = "cmd_background";
    public static final String CMD_LOGS = "cmd_logs";
    public static final String CMD_FIND = "cmd_find";
    public static final String CMD_PARING_ROKU_TV = "cmd_paring_roku_tv";
    public static final String CMD_PARING_AMAZON_CONFIRM = "cmd_paring_amazon_confirm";
    public static final String CMD_PARING_PIN = "cmd_paring_pin";
    public static final String CMD_PARING_START = "cmd_paring_start";
    public static final String CMD_PARING_CANCEL = "cmd_paring_cancel";
    public static final String CMD_POWER = "cmd_power";
    public static final String CMD_CONNECT = "cmd_connect";
    public static final String CMD_DISCONNECT = "cmd_disconnect";
    public static final String CMD_LG_CHANNELS = "cmd_lg_channels";
    public static final String CMD_LG_CHANNEL_SET = "cmd_lg_channel_set";
    public static final String CMD_KEY = "cmd_key";
    public static final String CMD_APP = "cmd_app";
    public static final String CMD_SHOW_CONTENT = "cmd_show_content";
    /**
     * Extra keys: P_TIME and P_MODE go with CMD_APP_BACKGROUND, P_UUID with the paring start and
     * assign commands, P_DEVICE and P_RECONNECT with CMD_CONNECT, P_KEY with CMD_KEY, P_APP with
     * CMD_APP, and P_CONTENT, P_MIME_TYPE and P_NAME with CMD_SHOW_CONTENT.
     */
    public static final String P_TIME = "p_time";
    public static final String P_MODE = "p_mode";
    public static final String P_UUID = "p_uuid";
    public static final String P_DEVICE = "p_device";
    public static final String P_RECONNECT = "p_reconnect";
    public static final int MODE_REMOTE = 0;
    public static final int MODE_SEARCH = 1;
    public static final String P_NAME = "p_name";
    public static final String P_PIN = "p_pin";
    public static final String P_KEY = "p_key";
    public static final String P_WIDGET = "p_widget";
    public static final String P_CHANNEL = "p_channel";
    public static final String P_CONTENT = "p_content";
    public static final String P_ENABLE = "p_enable";
    public static final String P_MIME_TYPE = "p_mime_type";
    public static final String P_APP = "p_app";
    public static final long DEVICE_CURRENT = -1L;

    /**
     * Every broadcast sender here starts from this; setPackage limits delivery of the implicit
     * broadcast to receivers inside this app's own package.
     */
    private static Intent workerIntent(Context context) {
        Intent intent = new Intent(ACTION_WORKER_TV);
        intent.setPackage(context.getPackageName());
        return intent;
    }

    public static void appOpen(Context context, int mode) {
        Intent intent = workerIntent(context);
        intent.putExtra(COMMAND, CMD_APP_BACKGROUND);
        // appOpen and appClose send the same command and differ only here: -1 for open, while
        // appClose sends the current wall-clock milliseconds.
        intent.putExtra(P_TIME, -1L);
        intent.putExtra(P_MODE, mode);
        context.sendBroadcast(intent);
    }

    public static void appClose(Context context, int mode) {
        Intent intent = workerIntent(context);
        intent.putExtra(COMMAND, CMD_APP_BACKGROUND);
        intent.putExtra(P_TIME, System.currentTimeMillis());
        intent.putExtra(P_MODE, mode);
        context.sendBroadcast(intent);
    }

    public static void updateLogs(Context context, boolean enable) {
        Intent intent = workerIntent(context);
        intent.putExtra(COMMAND, CMD_LOGS);
        intent.putExtra(P_ENABLE, enable);
        context.sendBroadcast(intent);
    }

    public static void findTv(Context context) {
        Intent intent = workerIntent(context);
        intent.putExtra(COMMAND, CMD_FIND);
        context.sendBroadcast(intent);
    }

    /**
     * The uuid goes under P_UUID; paringAssignTv reuses the same key but with a different command,
     * so the command decides how the uuid is read.
     */
    public static void paringStart(Context context, String uuid) {
        Intent intent = workerIntent(context);
        intent.putExtra(COMMAND, CMD_PARING_START);
        intent.putExtra(P_UUID, uuid);
        context.sendBroadcast(intent);
    }

    public static void paringCancel(Context context) {
        Intent intent = workerIntent(context);
        intent.putExtra(COMMAND, CMD_PARING_CANCEL);
        context.sendBroadcast(intent);
    }

    public static void paringAssignTv(Context context, String uuid) {
        Intent intent = workerIntent(context);
        intent.putExtra(COMMAND, CMD_PARING_ROKU_TV);
        intent.putExtra(P_UUID, uuid);
        context.sendBroadcast(intent);
    }

    public static void paringAmazonConfirm(Context context) {
        Intent intent = workerIntent(context);
        intent.putExtra(COMMAND, CMD_PARING_AMAZON_CONFIRM);
        context.sendBroadcast(intent);
    }

    /**
     * The pin travels as a String, so leading zeros such as "0123" survive unchanged.
     */
    public static void paringPin(Context context, String pin) {
        Intent intent = workerIntent(context);
        intent.putExtra(COMMAND, CMD_PARING_PIN);
        intent.putExtra(P_PIN, pin);
        context.sendBroadcast(intent);
    }

    // POWER ON/OFF
    public static void servicePower(final Context context, final Handler mHandler) {
        // If no worker is scheduled, workers are cancelled and one started right away, then
        // CMD_POWER is sent 1000 ms later on the caller's handler; otherwise it is sent
        // immediately.
        if (!UtilsWorker.isWorkScheduled(context, UtilsWorker.TAG_WORKER_TV)) {
            UtilsWorker.cancelWorkers(context);
            UtilsWorker.runWorker(context);
            mHandler.postDelayed(() -> {
                Intent intent = workerIntent(context);
                intent.putExtra(COMMAND, CMD_POWER);
                context.sendBroadcast(intent);
            }, 1000);
        }
        else {
            Intent intent = workerIntent(context);
            intent.putExtra(COMMAND, CMD_POWER);
            context.sendBroadcast(intent);
        }
    }

    // CONNECT
    public static void serviceConnect(Context context, Long deviceId) {
        // Shorthand that always sends P_RECONNECT as false.
        serviceConnect(context, deviceId, false);
    }
    public static void serviceConnect(Context context, Long deviceId, boolean reconnect) {
        Intent intent = workerIntent(context);
        intent.putExtra(COMMAND, CMD_CONNECT);
        intent.putExtra(P_RECONNECT, reconnect);
        // A null deviceId leaves P_DEVICE out entirely rather than storing a default; a non-null
        // value is unboxed and stored as a long, e.g. 5L stays 5.
        if (deviceId != null) {
            intent.putExtra(P_DEVICE, deviceId);
        }
        context.sendBroadcast(intent);
    }

    public static void serviceDisconnect(Context context) {
        Intent intent = workerIntent(context);
        intent.putExtra(COMMAND, CMD_DISCONNECT);
        context.sendBroadcast(intent);
    }

    public static void getLgChannels(Context context) {
        // Schedule from this call: the worker starts 1000 ms later and the broadcast goes out at
        // 2500 ms, i.e. 1500 ms after the worker start, both posted on the shared handler.
        if (!UtilsWorker.isWorkScheduled(context, UtilsWorker.TAG_WORKER_TV)) {
            UtilsWorker.cancelWorkers(context);
            handler.postDelayed(() -> UtilsWorker.runWorker(context), 1000);
            handler.postDelayed(() -> {
                // Any exception while building or sending the delayed broadcast is swallowed, so a
                // failure there produces no error to the caller.
                try {
                    Intent intent = workerIntent(context);
                    intent.putExtra(COMMAND, CMD_LG_CHANNELS);
                    context.sendBroadcast(intent);
                }
                catch (Exception ignored) {}
            }, 2500);
        }
        else {
            Intent intent = workerIntent(context);
            intent.putExtra(COMMAND, CMD_LG_CHANNELS);
            context.sendBroadcast(intent);
        }
    }

    public static void sendLgChannel(Context context, String channel) {
        Intent intent = workerIntent(context);
        intent.putExtra(COMMAND, CMD_LG_CHANNEL_SET);
        intent.putExtra(P_CHANNEL, channel);
        context.sendBroadcast(intent);
    }

    public static void sendKey(Context context, CommandUniversal key) {
        // Same two-step schedule as getLgChannels: worker start at 1000 ms, CMD_KEY broadcast at
        // 2500 ms; when a worker is already scheduled the key is sent at once.
        if (!UtilsWorker.isWorkScheduled(context, UtilsWorker.TAG_WORKER_TV)) {
            UtilsWorker.cancelWorkers(context);
            handler.postDelayed(() -> UtilsWorker.runWorker(context), 1000);
            handler.postDelayed(() -> {
                try {
                    Intent intent = workerIntent(context);
                    intent.putExtra(COMMAND, CMD_KEY);
                    intent.putExtra(P_KEY, key);
                    context.sendBroadcast(intent);
                }
                catch (Exception ignored) {}
            }, 2500);
        }
        else {
            Intent intent = workerIntent(context);
            intent.putExtra(COMMAND, CMD_KEY);
            intent.putExtra(P_KEY, key);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Builds but does not send an explicit intent to WidgetReceiver; it bypasses workerIntent, so
     * it has no ACTION_WORKER_TV action, and P_WIDGET true marks it as coming from this path.
     */
    public static Intent sendKeyWidget(Context context, CommandUniversal key) {
        Intent intent = new Intent(context, WidgetReceiver.class);
        intent.putExtra(COMMAND, CMD_KEY);
        intent.putExtra(P_KEY, key);
        intent.putExtra(P_WIDGET, true);
        return intent;
    }

    public static void sendOpen(Context context, AppUniversal appkey) {
        // Unlike sendKey, the worker is started synchronously and the broadcast follows with no
        // delay, whether or not a worker was already scheduled.
        if (!UtilsWorker.isWorkScheduled(context, UtilsWorker.TAG_WORKER_TV)) {
            UtilsWorker.cancelWorkers(context);
            UtilsWorker.runWorker(context);
        }
        Gson gson = new Gson();
        Intent intent = workerIntent(context);
        intent.putExtra(COMMAND, CMD_APP);
        // The app is sent as a Gson JSON string, so the receiving side must parse it back with a
        // matching class.
        intent.putExtra(P_APP, gson.toJson(appkey));
        context.sendBroadcast(intent);
    }

    /**
     * A null appkey yields an intent with only the command and no P_APP extra; like sendKeyWidget,
     * it is returned unsent.
     */
    public static Intent openAppWorker(Context context, AppUniversal appkey) {
        Gson gson = new Gson();
        Intent intent = new Intent(context, WidgetReceiver.class);
        intent.putExtra(COMMAND, CMD_APP);
        if (appkey != null) {
            intent.putExtra(P_APP, gson.toJson(appkey));
        }
        return intent;
    }

    public static void showContent(Context context, String path, String contentType, String contentName) {
        Intent intent = workerIntent(context);
        intent.putExtra(COMMAND, CMD_SHOW_CONTENT);
        intent.putExtra(P_CONTENT, path);
        intent.putExtra(P_MIME_TYPE, contentType);
        intent.putExtra(P_NAME, contentName);
        context.sendBroadcast(intent);
    }

}
