package com.connectsdk.samsung.struct;

/**
 * Asks the Tizen TV for its installed apps; it answers with the ed.installedApp.get event.
 */
public class str_ws_send_cmd_get_app {
    private final String method = "ms.channel.emit";
    private final Params params = new Params();

    private static class Params {
        private final String event = "ed.installedApp.get";
        private final String to = "host";
    }
}
