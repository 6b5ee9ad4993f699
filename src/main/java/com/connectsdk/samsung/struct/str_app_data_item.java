package com.connectsdk.samsung.struct;

/**
 * One app of a Samsung TV. The TV's own list (websocket event ed.installedApp.get) fills appId,
 * app_type, icon (a path on the TV, fetched as base64 through ed.apps.icon) and name. Apps built
 * from the app catalogue carry the catalogue's icon path in urlIcon instead, and runHttp, which
 * lets the worker open them over the TV's REST API. baseIcon holds the base64 image once known.
 */
public class str_app_data_item {
    private String appId;
    private String app_type;
    private String icon;
    private String name;
    private String urlIcon;
    private boolean runHttp;
    private String baseIcon;

    public str_app_data_item(String appId, String app_type, String urlIcon, String name, boolean runHttp) {
        this.appId = appId;
        this.app_type = app_type;
        this.urlIcon = urlIcon;
        this.name = name;
        this.runHttp = runHttp;
    }

    public String getAppId() {
        return appId;
    }

    public String getApp_type() {
        return app_type;
    }

    public String getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public String getUrlIcon() {
        return urlIcon;
    }

    public boolean isRunHttp() {
        return runHttp;
    }

    public String getBaseIcon() {
        return baseIcon;
    }

    public void setBaseIcon(String baseIcon) {
        this.baseIcon = baseIcon;
    }
}
