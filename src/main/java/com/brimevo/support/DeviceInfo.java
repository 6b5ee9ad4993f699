package com.brimevo.support;

import android.net.Uri;

/** Where a v1 TV's remote service listens: http://host:port. */
public class DeviceInfo {

    private final Uri uri;

    private DeviceInfo(Uri uri) {
        this.uri = uri;
    }

    public static DeviceInfo fromUri(Uri uri) {
        return new DeviceInfo(uri);
    }

    public Uri getUri() {
        return uri;
    }
}
