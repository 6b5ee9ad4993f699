/*
 * Defines the action and extra names for the app's internal broadcasts, with one helper per event
 * that builds and sends the matching Intent. Each helper sets one of three actions and puts a
 * command string under the cmd extra. Some helpers also add a uuid or a message, and every helper
 * then calls sendBroadcast on the given context. Receivers registered for an action tell events
 * apart by reading that extra, so sender and receiver must share these constants.
 */
package com.elvitec.universalremote.common;

import android.content.Context;
import android.content.Intent;

public class CommonBroadcast {

    /**
     * These are three channels: screen refresh, connection and TV events, and purchase events. A
     * receiver only sees the commands of the actions it registers for.
     */
    public static final String ACTION_SCREEN = "action_screen";
    public static final String ACTION_CONNECT = "action_connect";
    public static final String ACTION_PURCHASES = "a_purchases";

    /**
     * This is the extra key carrying the command, and every helper below sets it.
     */
    public static final String COMMAND = "cmd";
    /**
     * These are extra keys for the device uuid and a failure message, sent only by the helpers
     * that need them.
     */
    public static final String P_UUID = "p_uuid";
    public static final String P_MESSAGE = "p_message";
    /**
     * These are command values sent with ACTION_CONNECT. Receivers should compare against these
     * constants rather than retyped literals, since values such as cmd_filed must match exactly.
     */
    public static final String TV_ADD = "cmd_added";
    public static final String TV_FOUND = "cmd_found";
    public static final String TV_DLNA = "cmd_dlna";
    public static final String TV_ASSIGN = "cmd_assign";
    public static final String TV_AMAZON_ADB_CONFIRM = "cmd_amazon_adb_confirm";
    public static final String TV_FAILED = "cmd_filed";
    public static final String TV_READY = "cmd_ready";
    public static final String TV_CONNECT = "cmd_connect";
    public static final String TV_PREMIUM_FEATURE = "cmd_premium_feature";
    public static final String TV_VOLUME_CHANGE = "cmd_volume_ch";
    public static final String TV_MUTE_CHANGE = "cmd_mute_ch";
    public static final String TV_CHANNELS_ICON = "cmd_tv_channels_icon";
    public static final String TV_LG_CHANNELS = "cmd_lg_channels";
    public static final String TV_APPS = "cmd_tv_apps";
    public static final String TV_ANDROID_TV_2_HELP = "cmd_android_tv_2_help";

    /**
     * This is the only command sent with ACTION_SCREEN.
     */
    public static final String CMD_SCREEN_REFRESH = "a_screen_refresh";

    /**
     * These are the commands sent with ACTION_PURCHASES by purchaseRefresh and purchasePaywall.
     */
    public static final String CMD_PURCHASES_REFRESH = "cmd_purchases_refresh";
    public static final String CMD_PURCHASES_PAYWALL = "cmd_purchases_paywall";


    /**
     * Each helper needs the Context only to send. The broadcast reaches every receiver registered
     * for the action, and the method returns without waiting for them.
     */
    public static void refreshScreen(Context context) {
        final Intent broadcast = new Intent(ACTION_SCREEN);
        broadcast.putExtra(COMMAND, CMD_SCREEN_REFRESH);
        context.sendBroadcast(broadcast);
    }

    public static void foundTV(Context context) {
        final Intent broadcast = new Intent(ACTION_CONNECT);
        broadcast.putExtra(COMMAND, TV_FOUND);
        context.sendBroadcast(broadcast);
    }

    public static void foundDlna(Context context) {
        final Intent broadcast = new Intent(ACTION_CONNECT);
        broadcast.putExtra(COMMAND, TV_DLNA);
        context.sendBroadcast(broadcast);
    }

    /**
     * Puts the uuid under P_UUID so the receiver knows which device the event concerns; a null
     * uuid is sent as a null extra.
     */
    public static void connectAssignTv(Context context, String uuid) {
        final Intent broadcast = new Intent(ACTION_CONNECT);
        broadcast.putExtra(COMMAND, TV_ASSIGN);
        broadcast.putExtra(P_UUID, uuid);
        context.sendBroadcast(broadcast);
    }

    public static void connectAmazonConfirm(Context context, String uuid) {
        final Intent broadcast = new Intent(ACTION_CONNECT);
        broadcast.putExtra(COMMAND, TV_AMAZON_ADB_CONFIRM);
        broadcast.putExtra(P_UUID, uuid);
        context.sendBroadcast(broadcast);
    }

    /**
     * Sends TV_ADD, so a receiver switching on the command sees cmd_added, not a name matching
     * this method.
     */
    public static void connectDone(Context context, String uuid) {
        final Intent broadcast = new Intent(ACTION_CONNECT);
        broadcast.putExtra(COMMAND, TV_ADD);
        broadcast.putExtra(P_UUID, uuid);
        context.sendBroadcast(broadcast);
    }

    /**
     * This is the only helper that sets P_MESSAGE, so receivers read the failure text from that
     * key.
     */
    public static void connectFailed(Context context, String message) {
        final Intent broadcast = new Intent(ACTION_CONNECT);
        broadcast.putExtra(COMMAND, TV_FAILED);
        broadcast.putExtra(P_MESSAGE, message);
        context.sendBroadcast(broadcast);
    }

    public static void connectConnect(Context context) {
        final Intent broadcast = new Intent(ACTION_CONNECT);
        broadcast.putExtra(COMMAND, TV_CONNECT);
        context.sendBroadcast(broadcast);
    }

    public static void connectReady(Context context) {
        final Intent broadcast = new Intent(ACTION_CONNECT);
        broadcast.putExtra(COMMAND, TV_READY);
        context.sendBroadcast(broadcast);
    }

    public static void connectVolumeChange(Context context) {
        final Intent broadcast = new Intent(ACTION_CONNECT);
        broadcast.putExtra(COMMAND, TV_VOLUME_CHANGE);
        context.sendBroadcast(broadcast);
    }

    public static void connectMuteChange(Context context) {
        final Intent broadcast = new Intent(ACTION_CONNECT);
        broadcast.putExtra(COMMAND, TV_MUTE_CHANGE);
        context.sendBroadcast(broadcast);
    }

    public static void connectApps(Context context) {
        final Intent broadcast = new Intent(ACTION_CONNECT);
        broadcast.putExtra(COMMAND, TV_APPS);
        context.sendBroadcast(broadcast);
    }

    /**
     * Sends TV_ANDROID_TV_2_HELP with no extra beyond the command.
     */
    public static void connectFailedAndroidTVv2(Context context) {
        final Intent broadcast = new Intent(ACTION_CONNECT);
        broadcast.putExtra(COMMAND, TV_ANDROID_TV_2_HELP);
        context.sendBroadcast(broadcast);
    }

    public static void tvLgChannels(Context context) {
        final Intent broadcast = new Intent(ACTION_CONNECT);
        broadcast.putExtra(COMMAND, TV_LG_CHANNELS);
        context.sendBroadcast(broadcast);
    }

    public static void tvChannelsIcon(Context context) {
        final Intent broadcast = new Intent(ACTION_CONNECT);
        broadcast.putExtra(COMMAND, TV_CHANNELS_ICON);
        context.sendBroadcast(broadcast);
    }

    /**
     * Goes out on ACTION_CONNECT, not ACTION_PURCHASES, so receivers of purchase events do not see
     * it.
     */
    public static void tvPremiumFeature(Context context) {
        final Intent broadcast = new Intent(ACTION_CONNECT);
        broadcast.putExtra(COMMAND, TV_PREMIUM_FEATURE);
        context.sendBroadcast(broadcast);
    }

    /**
     * The two purchase helpers differ only in the command value, and neither sends any other
     * extra.
     */
    public static void purchaseRefresh(Context context) {
        final Intent broadcast = new Intent(ACTION_PURCHASES);
        broadcast.putExtra(COMMAND, CMD_PURCHASES_REFRESH);
        context.sendBroadcast(broadcast);
    }

    public static void purchasePaywall(Context context) {
        final Intent broadcast = new Intent(ACTION_PURCHASES);
        broadcast.putExtra(COMMAND, CMD_PURCHASES_PAYWALL);
        context.sendBroadcast(broadcast);
    }
}
