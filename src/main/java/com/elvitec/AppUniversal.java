package com.elvitec;

import com.connectsdk.core.AppInfo;
import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.str_tv;

import org.json.JSONObject;

/**
 * One app tile of any TV: a Samsung app, or an AppInfo for the other brands. The AppInfo is not
 * written by Gson; it travels (to the preferences, to the worker) as its own JSON in json, and
 * getAppInfo rebuilds it from there after a Gson round trip.
 */
public class AppUniversal {
    private str_tv.DeviceType type;
    private transient AppInfo appInfo;
    private str_app_data_item appSamsung;
    private String json;

    /** A placeholder tile, e.g. while the list loads. */
    public AppUniversal(str_tv.DeviceType type) {
        this.type = type;
    }

    public AppUniversal(AppInfo appInfo, str_tv.DeviceType type) {
        this.appInfo = appInfo;
        this.type = type;
    }

    public AppUniversal(str_app_data_item appSamsung, str_tv.DeviceType type) {
        this.appSamsung = appSamsung;
        this.type = type;
    }

    public str_tv.DeviceType getType() {
        return type;
    }

    public AppInfo getAppInfo() {
        if (appInfo == null && json != null) {
            try {
                appInfo = new AppInfo(new JSONObject(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return appInfo;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.appInfo = appInfo;
    }

    public str_app_data_item getAppSamsung() {
        return appSamsung;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }
}
