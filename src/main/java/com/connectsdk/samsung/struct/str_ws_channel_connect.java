package com.connectsdk.samsung.struct;

/**
 * The TV's ms.channel.connect event. With token authentication the data carries the token that
 * the app saves and sends on its next connections.
 */
public class str_ws_channel_connect extends str_ws {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
