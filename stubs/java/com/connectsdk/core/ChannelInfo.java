// Replacement of Connect SDK's ChannelInfo (not served by any registry): a TV channel, read from
// and written to the webOS channel JSON fields, with the icon this app adds.
package com.connectsdk.core;

import org.json.JSONObject;

public class ChannelInfo {
    private String id;
    private String name;
    private String number;
    private String icon;

    public ChannelInfo(JSONObject json) {
        id = json.optString("channelId", null);
        name = json.optString("channelName", null);
        number = json.optString("channelNumber", null);
        icon = json.optString("icon", null);
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("channelId", id);
            json.put("channelName", name);
            json.put("channelNumber", number);
            json.put("icon", icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
