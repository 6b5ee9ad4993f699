package com.elvitec.universalremote.util;

import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.LocaleList;

import com.google.android.material.button.MaterialButton;

import java.util.Locale;

import org.eclipse.paho.android.service.MqttService;

/**
 * Static one-line forwards to platform APIs. The overloads differ only in their parameter lists.
 */
public final class Utils$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * The flags argument is passed through unchanged. This registerReceiver overload exists from
     * API 26.
     */
    public static Intent m(MqttService mqttService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return mqttService.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    /**
     * Has no body, so calling it has no effect.
     */
    public static void m() {
    }

    public static boolean m(MaterialButton materialButton, float f, float f2) {
        return materialButton.performContextClick(f, f2);
    }

    public static void m$1() {
    }

    public static LocaleList m(Locale[] localeArr) {
        return new LocaleList(localeArr);
    }
}
