package com.hisensetv;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App icons of Hisense VIDAA TVs, one private SharedPreferences file "pref_hisense.dat". The key is
 * the app id, the value the icon as the TV sends it, a data URI ("data:image/png;base64,...").
 */
public class PreferencesHisense {
    private final String pref_file = "pref_hisense.dat";

    private final String pref_icon = "pref_icon_";

    private final Context context;

    public PreferencesHisense(Context context) {
        this.context = context;
    }

    public void setIcon(String appId, String icon) {
        SharedPreferences settings = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(pref_icon + appId, icon);
        editor.apply();
    }

    public String getIcon(String appId) {
        SharedPreferences settings = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return settings.getString(pref_icon + appId, null);
    }
}
