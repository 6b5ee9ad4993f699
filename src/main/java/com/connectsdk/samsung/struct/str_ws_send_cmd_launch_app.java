package com.connectsdk.samsung.struct;

/**
 * Opens an app on the Tizen TV. Apps of type 2 (web apps) open as a deep link, the others as
 * native apps.
 */
public class str_ws_send_cmd_launch_app {
    private final String method = "ms.channel.emit";
    private final Params params;

    public str_ws_send_cmd_launch_app(str_app_data_item app) {
        params = new Params(new Data(app.getAppId(), "2".equals(app.getApp_type()) ? "DEEP_LINK" : "NATIVE_LAUNCH"));
    }

    private static class Params {
        private final String event = "ed.apps.launch";
        private final String to = "host";
        private final Data data;

        Params(Data data) {
            this.data = data;
        }
    }

    private static class Data {
        private final String appId;
        private final String action_type;

        Data(String appId, String action_type) {
            this.appId = appId;
            this.action_type = action_type;
        }
    }
}
