package com.connectsdk.samsung.struct;

/**
 * Asks the Tizen TV for one app icon by its path on the TV; it answers with the ed.apps.icon
 * event.
 */
public class str_ws_send_cmd_get_app_icon {
    private final String method = "ms.channel.emit";
    private final Params params;

    public str_ws_send_cmd_get_app_icon(String iconPath) {
        params = new Params(iconPath);
    }

    private static class Params {
        private final String event = "ed.apps.icon";
        private final String to = "host";
        private final Data data;

        Params(String iconPath) {
            data = new Data(iconPath);
        }
    }

    private static class Data {
        private final String iconPath;

        Data(String iconPath) {
            this.iconPath = iconPath;
        }
    }
}
