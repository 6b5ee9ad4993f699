/*
 * Stores per-TV string values and two shared flags in a private SharedPreferences file named
 * pref_sam.dat. Each string value is keyed by a fixed prefix plus the numeric TV id, so each id
 * keeps its own set. The connect and hold flags each use one key with no id. Every method reopens
 * the file by name through the held Context; setters write with apply() and getters fall back to a
 * default.
 */
package com.connectsdk.samsung;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private final String pref_file = "pref_sam.dat";

    /**
     * The three prefixes ending in an underscore get the id appended, so id 7 gives the key
     * pref_tv_duid_7; the two flag keys below never take an id.
     */
    private final String pref_tv_duid = "pref_tv_duid_";
    private final String pref_tv_aesKey = "pref_tv_aesKey_";
    private final String pref_tv_sessionId = "pref_tv_sessionId_";
    private final String pref_tv_connect = "pref_tv_connect";
    private final String pref_tv_hold = "pref_tv_hold";

    private final Context context;

    public Preferences(Context context) {
        this.context = context;
    }

    public void setDuid(long id, String duid) {
        SharedPreferences settings = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(pref_tv_duid + id, duid);
        // apply() updates the in-memory values at once and writes the file in the background, so a
        // following getDuid already sees the value, but no write result is returned.
        editor.apply();
    }

    public String getDuid(long id) {
        SharedPreferences settings = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        // Returns null when nothing has been stored for this id.
        return settings.getString(pref_tv_duid + id, null);
    }

    public void setAesKey(long id, String aesKey) {
        SharedPreferences settings = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(pref_tv_aesKey + id, aesKey);
        editor.apply();
    }

    public String getAesKey(long id) {
        SharedPreferences settings = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return settings.getString(pref_tv_aesKey + id, null);
    }

    public void setSessionId(long id, String sessionId) {
        SharedPreferences settings = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(pref_tv_sessionId + id, sessionId);
        editor.apply();
    }

    public String getSessionId(long id) {
        SharedPreferences settings = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return settings.getString(pref_tv_sessionId + id, null);
    }

    public void setConnect(boolean connect) {
        SharedPreferences settings = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(pref_tv_connect, connect);
        editor.apply();
    }

    public boolean getConnect() {
        SharedPreferences settings = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        // Defaults to false when the flag has never been set.
        return settings.getBoolean(pref_tv_connect, false);
    }

    public void setHold(boolean hold) {
        SharedPreferences settings = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(pref_tv_hold, hold);
        editor.apply();
    }

    public boolean getHold() {
        SharedPreferences settings = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return settings.getBoolean(pref_tv_hold, false);
    }
}
