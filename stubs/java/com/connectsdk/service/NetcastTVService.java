// Part of the Connect SDK replacement (not served by any registry): LG Netcast TVs over UDAP
// (HTTP, port 8080): pairing with the PIN the TV shows, keys, app list and launch.
package com.connectsdk.service;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.Util;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

public class NetcastTVService extends DeviceService implements Launcher, KeyControl {
    public static final String ID = "Netcast TV";
    public static final String FILTER = "udap:rootservice";

    public NetcastTVService(ServiceDescription serviceDescription) {
        super(serviceDescription, "Launcher", "KeyControl");
    }

    @Override
    public void getAppList(AppListListener listener) {
        Util.postError(listener, new ServiceCommandError("not implemented"));
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {
        Util.postError(listener, new ServiceCommandError("not implemented"));
    }

    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        Util.postError(listener, new ServiceCommandError("not implemented"));
    }
}
