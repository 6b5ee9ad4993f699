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
import com.connectsdk.service.sessions.LaunchSession;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only Launcher and KeyControl are offered here, unlike Connect SDK's RokuService, which also
 * plays media and handles media control and text input.
 */
public class RokuService extends DeviceService implements Launcher, KeyControl {
    public static final String ID = "Roku";
    public static final String FILTER = "roku:ecp";
    private static final Pattern APP = Pattern.compile("<app id=\"([^\"]*)\"[^>]*>([^<]*)</app>");

    /**
     * The constructor takes only a ServiceDescription, unlike Connect SDK, whose service
     * constructors also take a ServiceConfig.
     */
    public RokuService(ServiceDescription serviceDescription) {
        super(serviceDescription, "Launcher", "KeyControl");
    }

    public void launchApp(final String appId, final AppLaunchListener listener) {
        Util.runInBackground(() -> {
            try {
                post("/launch/" + URLEncoder.encode(appId, "UTF-8"));
                // On success the listener gets a bare new LaunchSession, unlike Connect SDK, which
                // sets the app id, the service and the app session type on it.
                Util.postSuccess(listener, new LaunchSession());
            } catch (Exception e) {
                Util.postError(listener, new ServiceCommandError("Roku launch " + appId + " failed", e));
            }
        });
    }

    @Override
    public void getAppList(final AppListListener listener) {
        Util.runInBackground(() -> {
            try {
                Util.Response response = Util.http("GET", getBaseUrl() + "/query/apps", null, null, null);
                if (response.code != 200) {
                    throw new java.io.IOException("HTTP " + response.code);
                }
                List<AppInfo> apps = new ArrayList<>();
                Matcher matcher = APP.matcher(response.body);
                while (matcher.find()) {
                    AppInfo app = new AppInfo();
                    app.setId(matcher.group(1));
                    app.setName(unescape(matcher.group(2)));
                    apps.add(app);
                }
                Util.postSuccess(listener, apps);
            } catch (Exception e) {
                Util.postError(listener, new ServiceCommandError("Roku app list failed", e));
            }
        });
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {
        launchApp(appInfo.getId(), listener);
    }

    @Override
    public void sendKeyCode(final KeyCode keyCode, final ResponseListener<Object> listener) {
        final String key = key(keyCode);
        if (key == null) {
            Util.postError(listener, new ServiceCommandError("Roku has no key " + keyCode));
            return;
        }
        Util.runInBackground(() -> {
            try {
                post("/keypress/" + key);
                Util.postSuccess(listener, null);
            } catch (Exception e) {
                Util.postError(listener, new ServiceCommandError("Roku key " + key + " failed", e));
            }
        });
    }

    private void post(String path) throws java.io.IOException {
        Util.Response response = Util.http("POST", getBaseUrl() + path, null, null, null);
        if (response.code / 100 != 2) {
            throw new java.io.IOException("HTTP " + response.code);
        }
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /** ECP key names; null where a Roku has no such key. */
    private static String key(KeyCode keyCode) {
        switch (keyCode) {
            case NUM_0: case NUM_1: case NUM_2: case NUM_3: case NUM_4:
            case NUM_5: case NUM_6: case NUM_7: case NUM_8: case NUM_9:
                return "Lit_" + (keyCode.ordinal() - KeyCode.NUM_0.ordinal());
            case DASH:
                return "Lit_-";
            case UP:
                return "Up";
            case DOWN:
                return "Down";
            case LEFT:
                return "Left";
            case RIGHT:
                return "Right";
            case ENTER:
                return "Select";
            case BACK:
                return "Back";
            case HOME:
                return "Home";
            case MENU:
                return "Info";
            case CHANNEL_UP:
                return "ChannelUp";
            case CHANNEL_DOWN:
                return "ChannelDown";
            case VOLUME_UP:
                return "VolumeUp";
            case VOLUME_DOWN:
                return "VolumeDown";
            case MUTE:
                return "VolumeMute";
            case PLAY:
            case PAUSE:
                return "Play";
            case POWER:
                return "PowerOff";
            default:
                return null;
        }
    }
}
