package com.connectsdk.samsung.struct;

/**
 * Any message of the Tizen remote-control websocket, read first for its event name.
 */
public class str_ws {
    private String event;

    public String getEvent() {
        return event;
    }
}
