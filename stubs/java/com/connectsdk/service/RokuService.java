// Part of the Connect SDK replacement (not served by any registry): Roku External Control
// Protocol over HTTP (port 8060): keys, app list, app launch.
package com.connectsdk.service;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.Util;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

public class RokuService extends DeviceService implements Launcher, KeyControl {
    public static final String ID = "Roku";
    public static final String FILTER = "roku:ecp";

    public RokuService(ServiceDescription serviceDescription) {
        super(serviceDescription, "Launcher", "KeyControl");
    }

    public void launchApp(String appId, AppLaunchListener listener) {
        Util.postError(listener, new ServiceCommandError("not implemented"));
    }

    @Override
    public void getAppList(AppListListener listener) {
        Util.postError(listener, new ServiceCommandError("not implemented"));
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {
        launchApp(appInfo.getId(), listener);
    }

    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        Util.postError(listener, new ServiceCommandError("not implemented"));
    }
}
