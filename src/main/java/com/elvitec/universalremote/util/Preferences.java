/*
 * Persists the app's settings and per-TV caches in several Android SharedPreferences files, and
 * every method opens its file on demand from the stored Context. Simple flags, counters and
 * timestamps go into the main pref_file. App lists, channel lists, server app catalogues, icon
 * paths and per-app presence checks each get their own file, several of them named or keyed by a
 * device list id. Device-list operations are forwarded to a PreferencesDevices instance built in
 * the constructor, and deviceDelete and reset clear the per-device files named by the same ids.
 * Several getters compare stored System.currentTimeMillis() stamps with the current time to decide
 * whether a cached value is still fresh.
 */
package com.elvitec.universalremote.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ChannelInfo;
import com.connectsdk.str_tv;
import com.connectsdk.str_tv.DeviceType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.elvitec.AppUniversal;
import com.elvitec.PreferencesDevices;
import com.elvitec.PreferencesDevices.PrefDevices;
import com.elvitec.universalremote.struct.samsung.str_api_apps;
import com.elvitec.universalremote.struct.samsung.str_api_channel_icon;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Preferences {

    /**
     * Default returned by getWidgetMode when no mode has been stored.
     */
    public static final int WIDGET_MODE_MAIN = 1;
    private final Context context;
    /**
     * Created once in the constructor; every device-list method below only forwards to it.
     */
    private final PreferencesDevices preferencesDevices;

    /**
     * Names of SharedPreferences files. Per-device files are built by prefixing pref_cache_app
     * with the device id, so id 5 gives 5pref_cache_app.dat and 5pref_cache_app.dat_hot.
     */
    private final String pref_file = "pref.dat";
    private final String pref_cache_app = "pref_cache_app.dat";
    private final String pref_cache_tizen_icons_file = "pref_cache_tizen_icons_file";
    private final String pref_server_app = "pref_server_app.dat";
    private final String pref_cache_lg_channels = "pref_cache_lg_channels.dat";
    private final String channel_cache_file = "channel_cache_file";

    /**
     * Keys inside the files above, mostly pref_file. pref_apps, pref_app_loading,
     * pref_app_loading_user and pref_lg_channels are also used as prefixes joined to a device id,
     * an app id or a device type name.
     */
    private final String pref_first_start  = "pref_first_start";
    private final String pref_app_version   = "pref_app_version";
    private final String pref_premium      = "pref_premium";
    private final String pref_ads_height    = "pref_ads_height";
    private final String pref_ads_count     = "pref_ads_count";
    private final String pref_consent_status= "pref_consent_status";
    private final String pref_haptic     = "pref_haptic";
    private final String pref_debug     = "pref_debug";
    private final String pref_vol       = "pref_volume";
    private final String pref_mute      = "pref_mute";
    private final String pref_apps      = "pref_apps";
    private final String pref_app_loading      = "pref_app_loading";
    private final String pref_app_loading_user = "pref_app_loading_user";
    private final String pref_time_update      = "pref_time_update";
    private final String pref_lg_channels   = "pref_lg_channels";
    private final String pref_channels      = "pref_channels";
    private final String pref_app_install   = "pref_app_installV2";
    private final String pref_api_works   = "pref_api_works";
    private final String pref_api_ready   = "pref_api_ready";
    private final String pref_mediaserver   = "pref_mediaserver";
    private final String pref_widget_mode  =  "pref_widget_mode";

    public Preferences(Context context) {
        this.context = context;

        preferencesDevices = new PreferencesDevices(context);
    }

    public void reset() {

        // The user device list must be read before the USER file is cleared below, because its ids
        // name the per-device cache files that would otherwise stay on disk.
        List<str_tv> users = getDevices(PrefDevices.USER);

        // For each user device, three files are cleared: its app cache, its hot app cache and its
        // devices_<id>.dat file of per-app presence checks.
        for (int i = 0; i < users.size(); i++) {
            clearPreferences(users.get(i).getDeviceListId() + pref_cache_app);
            clearPreferences(users.get(i).getDeviceListId() + pref_cache_app + "_hot");
            clearPreferences("devices_" + users.get(i).getDeviceListId() + ".dat");
        }
        
        // The PrefDevices type strings double as SharedPreferences file names here.
        clearPreferences(PrefDevices.DLNA.getType());
        clearPreferences(PrefDevices.USER.getType());
        clearPreferences(PrefDevices.FOUND.getType());
        clearPreferences(pref_cache_tizen_icons_file);
        clearPreferences(pref_server_app);
        clearPreferences(pref_file);
    }

    private void clearPreferences(String sharePrefFile) {
        // clear() removes every key in the named file, and apply() updates memory at once while
        // writing to disk in the background, so a read right after already sees the empty state.
        SharedPreferences pref = context.getSharedPreferences(sharePrefFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();
    }

    //******************************************************************************************//
    //******************************************************************************************//
    //********************                   APP PREFERENCES                  ******************//
    //******************************************************************************************//
    //******************************************************************************************//
    public void setPremium(boolean isPremium) {
        // Every setter in this section writes one key to pref_file with apply(), and its getter
        // supplies the default used before the first write.
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(pref_premium, isPremium);
        edit.apply();
    }

    public boolean getPremium() {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return pref.getBoolean(pref_premium, false);
    }

    public void setAdsSizeHeight(int height) {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(pref_ads_height, height);
        edit.apply();
    }

    public int getAdsSizeHeight() {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        // Defaults to 50 when no height has been stored.
        return pref.getInt(pref_ads_height, 50);
    }

    public void setAdsShow(int ads_count) {
        // For non-negative input the stored counter stays in 0..11: passing 11 stores 11, and
        // passing 12 or more stores 0. Negative values are stored unchanged.
        if (ads_count >= 12) {
            ads_count = 0;
        }

        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(pref_ads_count, ads_count);
        edit.apply();
    }

    public int isAdsShow() {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        // Returns the stored counter, or 1 before the first setAdsShow call.
        return pref.getInt(pref_ads_count, 1);
    }


    public void setConsentStatus(int consentStatus) {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(pref_consent_status, consentStatus);
        edit.apply();
    }

    public int getConsentStatus() {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        // Defaults to 0 when no consent status has been stored.
        return pref.getInt(pref_consent_status, 0);

    }


    public void setDebug(boolean isDebug) {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(pref_debug, isDebug);
        edit.apply();
    }

    public boolean getDebug() {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return pref.getBoolean(pref_debug, false);
    }

    public void setHaptic(boolean isHaptic) {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(pref_haptic, isHaptic);
        edit.apply();
    }

    public boolean getHaptic() {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        // Haptic feedback counts as on when the user has never set it.
        return pref.getBoolean(pref_haptic, true);
    }

    //******************************************************************************************//
    //******************************************************************************************//
    //********************                    DEVICE LIST                     ******************//
    //******************************************************************************************//
    //******************************************************************************************//
    public void setCurrent(long itemId, boolean isUserDevice) {
        preferencesDevices.setCurrent(itemId, isUserDevice);
    }

    public long getCurrent() {
        return preferencesDevices.getCurrent();
    }

    public boolean getAppPower() {
        return preferencesDevices.getAppPower();
    }

    public void setFirstStart(boolean isFirst) {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(pref_first_start, isFirst);
        edit.apply();
    }

    public boolean getFirstStart() {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        // Returns true until setFirstStart(false) has been stored.
        return pref.getBoolean(pref_first_start, true);
    }

    public void setAppVersion(int version) {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(pref_app_version, version);
        edit.apply();
    }

    public boolean isAppUpdate() {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        // True whenever the stored version is anything other than 56, including the default 0
        // before setAppVersion has run.
        return pref.getInt(pref_app_version, 0) != 56;
    }

    public boolean isReview() {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        // The install time shares the pref_app_install key with isPromotion, so whichever of the
        // two runs first records it.
        long installDate = pref.getLong(pref_app_install, 0);

        // Zero means no install time has been stored yet, so this call records the current time
        // and reports false.
        if (installDate == 0) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putLong(pref_app_install, System.currentTimeMillis());
            edit.apply();

            return false;
        } else if (!getApiWorks()) {
            return false;
        } else {
            // Example: installed at time T, with the API working. At T plus 11 minutes, 11 > 10
            // gives true; at T plus 9 minutes it gives false.
            return System.currentTimeMillis() - installDate > TimeUnit.MINUTES.toMillis(10);
        }
    }

    public void setReviewReady(boolean isReady) {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(pref_api_ready, isReady);
        edit.apply();
    }

    public boolean isReviewReady() {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        // Defaults to false. It is set only through setReviewReady and does not depend on
        // isReview.
        return pref.getBoolean(pref_api_ready, false);
    }

    public void setApiWorks(boolean works) {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(pref_api_works, works);
        edit.apply();
    }

    public boolean getApiWorks() {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return pref.getBoolean(pref_api_works, false);
    }

    public void setWidgetMode(int mode) {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(pref_widget_mode, mode);
        edit.apply();
    }

    public int getWidgetMode() {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return pref.getInt(pref_widget_mode, WIDGET_MODE_MAIN);
    }

    public void setVolume(float volume) {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putFloat(pref_vol, volume);
        edit.apply();
    }

    public float getVolume() {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        // Returns 0 when no volume has been stored.
        return pref.getFloat(pref_vol, 0);
    }

    public void setMute(boolean isMute) {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(pref_mute, isMute);
        edit.apply();
    }

    public boolean getMute() {
        SharedPreferences pref =context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return pref.getBoolean(pref_mute, false);
    }

    public void setLGChannels(List<ChannelInfo> datas, long itemId) {
        // Each ChannelInfo is serialized with its own toJSONObject. The array is stored under
        // pref_lg_channels followed by the device id (for example pref_lg_channels42) in the LG
        // channel cache file. Any exception, including a null list, is printed and no new value is
        // written.
        try {
            JSONArray jsonarray = new JSONArray();

            for (int i = 0; i < datas.size(); i++) {
                jsonarray.put(datas.get(i).toJSONObject());
            }

            SharedPreferences pref = context.getSharedPreferences(pref_cache_lg_channels, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(pref_lg_channels + itemId, jsonarray.toString());
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public List<ChannelInfo> getLgChannels(long itemId) {
        SharedPreferences pref = context.getSharedPreferences(pref_cache_lg_channels, Context.MODE_PRIVATE);
        // A missing entry yields an empty list, not null.
        String json = pref.getString(pref_lg_channels + itemId, null);

        if (json == null) {
            return new ArrayList<>();
        } else {
            List<ChannelInfo> datas = new ArrayList<>();
            try {
                // Channels parsed before a malformed entry are kept, so a corrupt array returns a
                // partial list instead of throwing.
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    datas.add(new ChannelInfo(jsonArray.getJSONObject(i)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return datas;
        }
    }

    public void setChannelIconCache(String channel, str_api_channel_icon datas) {
        Gson gson = new Gson();
        SharedPreferences pref = context.getSharedPreferences(channel_cache_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Passing null for datas removes the stored JSON, because SharedPreferences treats a null
        // string as remove, but the timestamp is still refreshed. getChannelIconCache then treats
        // this as a recent miss.
        edit.putString("pref_channels_" + channel, datas == null ? null: gson.toJson(datas));
        edit.putLong("pref_channels_" + channel + "_time", System.currentTimeMillis());
        edit.apply();
    }

    public str_api_channel_icon getChannelIconCache(String channel) {
        SharedPreferences pref = context.getSharedPreferences(channel_cache_file, Context.MODE_PRIVATE);
        // The timestamp defaults to 0, so an entry never written looks older than any age limit
        // below.
        long time = pref.getLong("pref_channels_" + channel + "_time", 0);
        String json = pref.getString("pref_channels_" + channel, null);
        long currentTime = System.currentTimeMillis();

        // A missing entry, or one whose JSON equals exactly {"isUpCache":false}, goes stale after
        // 2 days. Example: after setChannelIconCache(channel, null) one hour ago, json is null but
        // only 1 hour has passed, so this branch is skipped and the false result further down is
        // returned.
        if ((json == null || json.equals("{\"isUpCache\":false}")) && (currentTime - time) > TimeUnit.DAYS.toMillis(2)) {
            return new str_api_channel_icon(true);
        } else if (json != null && (currentTime - time) > TimeUnit.DAYS.toMillis(7)) {
            return new str_api_channel_icon(true);
        } else if (json == null) {
            return new str_api_channel_icon(false);
        } else {
            // Fresh cached content is rebuilt by Gson from the stored JSON.
            Gson gson = new Gson();
            return gson.fromJson(json, str_api_channel_icon.class);
        }
    }

    //******************************************************************************************//
    //******************************************************************************************//
    //********************                    DEVICE LIST                     ******************//
    //******************************************************************************************//
    //******************************************************************************************//

    public str_tv getCurrentDevice() {
        // Device-list calls in this section are passed straight to PreferencesDevices.
        return preferencesDevices.getCurrentDevice();
    }

    public str_tv getUserDevice(long id) {
        return preferencesDevices.getUserDevice(id);
    }

    public boolean deviceDelete(long tvIdItem) {
        // Clears the same three per-device files as reset, using the same id-based names, and then
        // returns the delegate's delete result.
        clearPreferences(tvIdItem + pref_cache_app);
        clearPreferences(tvIdItem + pref_cache_app + "_hot");
        clearPreferences("devices_" + tvIdItem+ ".dat");
        return preferencesDevices.deviceDelete(tvIdItem);
    }

    public List<str_tv> updateDevice(str_tv currentTvDevice, PrefDevices type) {
        return preferencesDevices.updateDevice(currentTvDevice, type);
    }

    public void setDevices(List<str_tv> datas, PrefDevices type) {
        preferencesDevices.setDevices(datas, type);
    }

    public String getDevicesJson(PrefDevices type) {
        return preferencesDevices.getDevicesJson(type);
    }

    public List<str_tv> getDevices(PrefDevices type) {
        return preferencesDevices.getDevices(type);
    }

    public void setApps(long tvIdItem, List<AppUniversal> datas) {
        try {
            // Each AppInfo is first copied into its item's json string through toJSONObject, so
            // getApps can rebuild it with the AppInfo(JSONObject) constructor. This modifies the
            // objects in the caller's list.
            for (int i = 0; datas != null && i < datas.size(); i++) {
                if (datas.get(i).getAppInfo() != null) {
                    datas.get(i).setJson(datas.get(i).getAppInfo().toJSONObject().toString());
                }
            }

            GsonBuilder builder = new GsonBuilder();
            // serializeNulls writes null fields as explicit JSON nulls in the stored string.
            builder.serializeNulls();
            Gson gson = builder.create();

            // The file name is the device id followed by pref_cache_app, the same name that
            // deviceDelete and reset clear.
            SharedPreferences pref = context.getSharedPreferences(tvIdItem + pref_cache_app, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            // A null list removes the key, so getApps then returns an empty list. Exceptions are
            // printed and leave the previous value in place.
            edit.putString(pref_apps, datas == null ? null: gson.toJson(datas));
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<AppUniversal> getApps(long tvIdItem) {
        SharedPreferences pref = context.getSharedPreferences(tvIdItem + pref_cache_app, Context.MODE_PRIVATE);
        // With no stored list, an empty list is returned rather than null.
        String json = pref.getString(pref_apps, null);

        if (json == null ) {
            return new ArrayList<>();
        } else {
            Gson gson = new Gson();
            List<AppUniversal> datas = gson.fromJson(json, new TypeToken<List<AppUniversal>>(){}.getType());

            // Restores each item's AppInfo from the json string saved by setApps. An item whose
            // string fails to parse gets no rebuilt AppInfo, and the loop continues with the rest.
            for (int i = 0; datas != null && i < datas.size(); i++) {
                String jsonStr = datas.get(i).getJson();
                if (jsonStr != null) {
                    try {
                        JSONObject jsonx = new JSONObject(jsonStr);
                        AppInfo info = new AppInfo(jsonx);
                        datas.get(i).setAppInfo(info);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            return datas;
        }
    }

    public void setAppsHots(long tvIdItem, List<AppUniversal> datas) {
        try {
            // Unlike setApps, there is no AppInfo-to-json step and no serializeNulls. getAppsHots
            // therefore returns items exactly as Gson rebuilds them, without restoring AppInfo.
            Gson gson = new Gson();
            SharedPreferences pref = context.getSharedPreferences(tvIdItem + pref_cache_app + "_hot", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(pref_apps, datas == null ? null: gson.toJson(datas));
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<AppUniversal> getAppsHots(long tvIdItem) {
        SharedPreferences pref = context.getSharedPreferences(tvIdItem + pref_cache_app + "_hot", Context.MODE_PRIVATE);
        String json = pref.getString(pref_apps, null);

        if (json == null) {
            return new ArrayList<>();
        } else {
            Gson gson = new Gson();
            return gson.fromJson(json, new TypeToken<List<AppUniversal>>(){}.getType());
        }
    }

    public void setServerApps(str_api_apps datas, DeviceType type) {
        try {
            Gson gson = new Gson();
            // One server file holds a catalogue per DeviceType, keyed by pref_apps plus the enum
            // name, with a matching _time key. Storing null removes the catalogue and sets its
            // time to 0.
            SharedPreferences pref = context.getSharedPreferences(pref_server_app, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString(pref_apps + type.name(), datas == null ? null: gson.toJson(datas));
            edit.putLong(pref_apps + type.name() + "_time", datas == null ? 0: System.currentTimeMillis());
            edit.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public str_api_apps getServerApps(DeviceType type) {
        // Checks the date by default, so callers get a catalogue only if it was saved today.
        return getServerApps(type, true);
    }

    public str_api_apps getServerApps(DeviceType type, boolean useCheckDate) {
        // Dates are compared as dd-MM-yyyy strings in the default time zone, so fresh means the
        // same calendar day, not the last 24 hours. Example: saved at 23:50 and read at 00:10
        // counts as a different day and returns null.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        SharedPreferences pref = context.getSharedPreferences(pref_server_app, Context.MODE_PRIVATE);

        // A time of 0, left by no save or a null save, formats as the epoch day, which does not
        // match today's date.
        long time = pref.getLong(pref_apps + type.name() + "_time", 0);

        if (useCheckDate && !simpleDateFormat.format(time).equals(simpleDateFormat.format(System.currentTimeMillis()))) {
            return null;
        }

        // Without the date check, a catalogue of any age is returned, or null when nothing is
        // stored.
        String json = pref.getString(pref_apps + type.name(), null);

        if (json == null) {
            return null;
        } else {
            Gson gson = new Gson();
            return gson.fromJson(json, str_api_apps.class);
        }
    }

    public void setTvAppExist(long itemId, String appId, boolean isExist) {
        // The presence flag and check time for one app go into the device's devices_<id>.dat file,
        // which deviceDelete and reset clear.
        SharedPreferences pref = context.getSharedPreferences("devices_" + itemId + ".dat", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(pref_apps + "_" + appId, isExist);
        edit.putLong(pref_apps + "_" + appId + "_time", System.currentTimeMillis());
        edit.apply();
    }

    public int getTvAppExist(long itemId, String appId) {
        // pref_time_update is read from pref_file. A per-app check recorded before that time is
        // treated as out of date while the update itself is still within the validity window.
        SharedPreferences preferences = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        long timeUpdate = preferences.getLong(pref_time_update, 0);
        long currentTime = System.currentTimeMillis();

        SharedPreferences pref = context.getSharedPreferences("devices_" + itemId + ".dat", Context.MODE_PRIVATE);
        long time = pref.getLong(pref_apps + "_" + appId + "_time", 0);
        boolean isExist = pref.getBoolean(pref_apps  + "_" + appId, false);

        // The validity window is one day for an app found present, and 20 minutes for an app found
        // absent or never checked.
        long differenceTime;

        if (isExist) {
            differenceTime = TimeUnit.DAYS.toMillis(1);
        } else {
            differenceTime = TimeUnit.MINUTES.toMillis(20);
        }

        // A check older than pref_time_update counts as out of date only while that update is
        // younger than the window.
        if (time < timeUpdate && (currentTime - timeUpdate) < differenceTime) {
            Log.i("APP", "force update " + appId);
            return -1;
        } else {
            // Returns -1 when the check is older than the window, otherwise 1 or 0 from the stored
            // flag. Example: an absent app checked 25 minutes ago gives 25 > 20, so -1; one
            // checked 5 minutes ago gives 0.
            return (currentTime - time) > differenceTime ? -1: (isExist ? 1: 0);
        }
    }

    public int getTvAppExistHot(long itemId, String appId) {
        SharedPreferences pref = context.getSharedPreferences("devices_" + itemId + ".dat", Context.MODE_PRIVATE);
        // Reads only the stored flag and ignores its age, so an app never checked counts as 0.
        boolean isExist = pref.getBoolean(pref_apps + "_" + appId, false);
        return isExist ? 1: 0;
    }

    public void setAppsLoading(long tvIdItem, boolean isLoading, boolean isUser) {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(pref_app_loading + tvIdItem, isLoading);
        // The user flag is stored as true only when both arguments are true, so ending a load with
        // isLoading false also clears it.
        edit.putBoolean(pref_app_loading_user + tvIdItem, isLoading && isUser);
        edit.apply();
    }

    public boolean getAppsLoading(long tvIdItem) {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return pref.getBoolean(pref_app_loading + tvIdItem, false);
    }

    public boolean getAppsLoadingUser(long tvIdItem) {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return pref.getBoolean(pref_app_loading_user + tvIdItem, false);
    }

    public void setCacheTizenAppIcon(String icon, String pathFile) {
        // Maps an icon key directly to a file path in its own file; getCacheTizenAppIcon returns
        // null for an unknown icon.
        SharedPreferences pref = context.getSharedPreferences(pref_cache_tizen_icons_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(icon, pathFile);
        edit.apply();
    }

    public String getCacheTizenAppIcon(String icon) {
        SharedPreferences pref = context.getSharedPreferences(pref_cache_tizen_icons_file, Context.MODE_PRIVATE);
        return pref.getString(icon, null);
    }

    public Locale getLocale() {
        return getSupportLocale();
    }

    public static Locale getSupportLocale() {
        // Only English, French and Arabic are matched by language code. Any other default
        // language, for example de, falls back to English.
        String lang = Locale.getDefault().getLanguage();

        switch (lang) {
            case "en":
                return new Locale("en");
            case "fr":
                return new Locale("fr");
            case "ar":
                return new Locale("ar");
        }

        return new Locale("en");
    }

    public void updateMediaServerLastTime() {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Stores the current time; getMediaServerLastTime returns 0 until this has run once.
        edit.putLong(pref_mediaserver, System.currentTimeMillis());
        edit.apply();
    }

    public long getMediaServerLastTime() {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        return pref.getLong(pref_mediaserver, 0);
    }

    public void setPromotionCancel(PromotionType type) {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Each PromotionType id is its own key in pref_file and holds the time that promotion was
        // cancelled.
        edit.putLong(type.getId(), System.currentTimeMillis());
        edit.apply();
    }

    public boolean isPromotion(PromotionType type) {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        // Seeds the install time shared with isReview on the first call and returns false.
        long installDate = pref.getLong(pref_app_install, 0);

        if (installDate == 0) {
            SharedPreferences.Editor edit = pref.edit();
            edit.putLong(pref_app_install, System.currentTimeMillis());
            edit.apply();

            return false;
        } else if (getDevices(PrefDevices.USER).size() == 0) {
            return false;
        } else if (!getApiWorks()) {
            return false;
        } else if (System.currentTimeMillis() - installDate < TimeUnit.DAYS.toMillis(1)) {
            return false;
        } else {
            // A never-cancelled promotion reads 0, so it is shown once the earlier checks pass.
            // After a cancel it stays hidden for 60 days: cancelled 59 days ago gives false, 61
            // days ago gives true.
            long timePromotion = pref.getLong(type.getId(), 0);
            return System.currentTimeMillis() - timePromotion > TimeUnit.DAYS.toMillis(60);
        }
    }

    /**
     * The ids name the timestamp keys written by setPromotionCancel and read by isPromotion.
     */
    public enum PromotionType{
        APP_RATE("pref_promotion_rate"),
        APP_SHARE("pref_promotion_share");

        private final String id;

        PromotionType(String id){
            this.id = id;
        }

        public String getId(){
            return this.id;
        }
    }
}
