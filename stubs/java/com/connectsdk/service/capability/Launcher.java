// Part of the Connect SDK replacement (not served by any registry): list and open a TV's apps.
package com.connectsdk.service.capability;

import com.connectsdk.core.AppInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.sessions.LaunchSession;

import java.util.List;

public interface Launcher extends CapabilityMethods {
    void getAppList(AppListListener listener);

    /** params is not used by the services here; listener may be null. */
    void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener);

    interface AppLaunchListener extends ResponseListener<LaunchSession> {
    }

    interface AppListListener extends ResponseListener<List<AppInfo>> {
    }
}
