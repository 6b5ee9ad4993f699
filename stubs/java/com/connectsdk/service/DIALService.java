// Part of the Connect SDK replacement (not served by any registry): DIAL, starting a TV app by
// name with a POST to the TV's application URL.
package com.connectsdk.service;

import com.connectsdk.core.Util;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

public class DIALService extends DeviceService {
    public static final String ID = "DIAL";
    public static final String FILTER = "urn:dial-multiscreen-org:service:dial:1";

    public DIALService(ServiceDescription serviceDescription) {
        super(serviceDescription, "Launcher.App");
    }

    public void launchApp(String appName, Launcher.AppLaunchListener listener) {
        Util.postError(listener, new ServiceCommandError("not implemented"));
    }

    public void launchNetflix(String contentId, Launcher.AppLaunchListener listener) {
        launchApp("Netflix", listener);
    }

    public void launchYouTube(String contentId, Launcher.AppLaunchListener listener) {
        launchApp("YouTube", listener);
    }
}
