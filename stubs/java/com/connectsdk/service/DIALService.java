// Part of the Connect SDK replacement (not served by any registry): DIAL, starting a TV app by
// name with a POST to the TV's application URL.
package com.connectsdk.service;

import com.connectsdk.core.Util;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;

import java.net.URI;

public class DIALService extends DeviceService {
    public static final String ID = "DIAL";
    public static final String FILTER = "urn:dial-multiscreen-org:service:dial:1";

    public DIALService(ServiceDescription serviceDescription) {
        super(serviceDescription, "Launcher.App");
    }

    public void launchApp(String appName, Launcher.AppLaunchListener listener) {
        launch(appName, null, listener);
    }

    public void launchNetflix(String contentId, Launcher.AppLaunchListener listener) {
        launch("Netflix", contentId, listener);
    }

    public void launchYouTube(String contentId, Launcher.AppLaunchListener listener) {
        launch("YouTube", contentId, listener);
    }

    /** POST {Application-URL}/{appName}; a content id travels as "v=<id>". */
    private void launch(final String appName, final String contentId, final Launcher.AppLaunchListener listener) {
        Util.runInBackground(() -> {
            try {
                String applicationURL = serviceDescription.getApplicationURL();
                if (applicationURL == null) {
                    throw new java.io.IOException("no DIAL application URL");
                }
                // The TV's address may have been changed (static IP) since discovery.
                URI uri = URI.create(applicationURL);
                String path = uri.getRawPath().endsWith("/") ? uri.getRawPath() : uri.getRawPath() + "/";
                String url = "http://" + serviceDescription.getIpAddress() + ":" + uri.getPort() + path + appName;
                String body = contentId == null || contentId.isEmpty() ? null : "v=" + contentId;
                Util.Response response = Util.http("POST", url, "text/plain; charset=utf-8", body, null);
                if (response.code != 201 && response.code != 200) {
                    throw new java.io.IOException("HTTP " + response.code);
                }
                Util.postSuccess(listener, new LaunchSession());
            } catch (Exception e) {
                Util.postError(listener, new ServiceCommandError("DIAL launch " + appName + " failed", e));
            }
        });
    }
}
