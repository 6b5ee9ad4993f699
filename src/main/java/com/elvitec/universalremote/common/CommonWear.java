package com.elvitec.universalremote.common;

import android.content.Context;

import com.elvitec.PreferencesDevices;
import com.elvitec.universalremote.util.Preferences;
import com.google.android.gms.wearable.Wearable;

/**
 * The paired watch's copy of the saved TVs: the USER list (JSON, as stored) under PATH_TV_LIST of
 * the watch data layer.
 */
public class CommonWear {
    public static final String PATH_TV_LIST = "/tv_list";
    public static final String KEY_TV_LIST = "tv_list";

    public static void sendTvList(Context context) {
        String tvs = new Preferences(context).getDevicesJson(PreferencesDevices.PrefDevices.USER);
        Wearable.getDataClient(context).putString(PATH_TV_LIST, KEY_TV_LIST, tvs);
    }
}
