/*
 * Wraps platform constructors and calls in static methods that pass their arguments straight
 * through and return the platform's result unchanged.
 */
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
 * Static one-line forwards to platform APIs.
 */
public final class PlatformCalls {
    /**
     * NotificationChannel exists only from API 26, so callers must check the SDK level first.
     */
    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * This flags overload also needs API 26; the returned Intent is the matching sticky broadcast,
     * or null.
     */
    public static Intent registerReceiver(MqttService mqttService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return mqttService.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static void doNothing() {
    }

    /**
     * x and y are view-local coordinates; the method needs API 23.
     */
    public static boolean performContextClick(MaterialButton materialButton, float x, float y) {
        return materialButton.performContextClick(x, y);
    }

    public static void alsoDoNothing() {
    }

    /**
     * LocaleList needs API 24 and rejects duplicate or null locales.
     */
    public static LocaleList newLocaleList(Locale[] localeArr) {
        return new LocaleList(localeArr);
    }
}
