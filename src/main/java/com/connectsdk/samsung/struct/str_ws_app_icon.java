package com.connectsdk.samsung.struct;

/**
 * The TV's ed.apps.icon event, answering one icon request.
 */
public class str_ws_app_icon extends str_ws {
    private str_app_icon_data data;

    public str_app_icon_data getData() {
        return data;
    }
}
