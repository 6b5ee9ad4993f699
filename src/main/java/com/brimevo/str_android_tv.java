package com.brimevo;

/**
 * The Android TV remote protocol version (1 or 2) a TV speaks, kept with its saved device.
 */
public class str_android_tv {
    private final int version;

    public str_android_tv(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
