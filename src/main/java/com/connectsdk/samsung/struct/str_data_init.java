package com.connectsdk.samsung.struct;

/**
 * Body of the H/J socket's registerPush call (encrypted before sending): the event type and the
 * plugin to register, such as RemoteControl or SecondTv.
 */
public class str_data_init {
    private final String eventType;
    private final String plugin;

    public str_data_init(String eventType, String plugin) {
        this.eventType = eventType;
        this.plugin = plugin;
    }
}
