package com.hisensetv;

/**
 * One app of a Hisense VIDAA TV's app list, as the TV sends it and as launchapp takes it back.
 */
public class str_hisense_app {
    private String appId;
    private String name;
    private String url;

    public String getAppId() {
        return appId;
    }

    public String getName() {
        return name;
    }
}
