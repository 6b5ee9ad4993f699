/*
 * Holds the installed-app list event; callers reach the apps through getData().getData(), and
 * either step stays null if never filled.
 */
package com.connectsdk.samsung.struct;

import java.util.List;

/**
 * The TV's ed.installedApp.get event: {"event":..., "data":{"data":[apps]}}.
 */
public class str_ws_app extends str_ws {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * Named data again because the app array sits in a data object nested inside the event's
         * data.
         */
        private List<str_app_data_item> data;

        public List<str_app_data_item> getData() {
            return data;
        }
    }
}
