// Replacement of Connect SDK's AppInfo (not served by any registry): an app on a TV, with the
// members this app uses, kept as JSON by its own preferences.
package com.connectsdk.core;

import org.json.JSONObject;

public class AppInfo {
    private String id;
    private String name;
    private String image;
    private String appLink;
    private boolean install;
    /** Kept by toJSONObject(), left out when the app's Gson writes an AppInfo. */
    private transient JSONObject rawData;

    public AppInfo() {
    }

    public AppInfo(JSONObject json) {
        id = json.optString("id", null);
        name = json.optString("name", null);
        image = json.optString("image", null);
        appLink = json.optString("appLink", null);
        install = json.optBoolean("install");
        rawData = json.optJSONObject("rawData");
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("image", image);
            json.put("appLink", appLink);
            json.put("install", install);
            json.put("rawData", rawData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getAppLink() {
        return appLink;
    }

    public void setAppLink(String appLink) {
        this.appLink = appLink;
    }

    public boolean isInstall() {
        return install;
    }

    public void setInstall(boolean install) {
        this.install = install;
    }

    public JSONObject getRawData() {
        return rawData;
    }

    public void setRawData(JSONObject rawData) {
        this.rawData = rawData;
    }
}
