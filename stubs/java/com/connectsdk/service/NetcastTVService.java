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
import com.connectsdk.service.sessions.LaunchSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only Launcher and KeyControl are offered here, unlike Connect SDK's NetcastTVService, which also
 * offers media playback, TV, volume, mouse and text-input control.
 */
public class NetcastTVService extends DeviceService implements Launcher, KeyControl {
    public static final String ID = "Netcast TV";
    public static final String FILTER = "udap:rootservice";
    private static final int PORT = 8080;
    private static final Pattern DATA = Pattern.compile("<data>(.*?)</data>", Pattern.DOTALL);

    /**
     * The constructor takes only a ServiceDescription, unlike Connect SDK, whose service
     * constructors also take a ServiceConfig.
     */
    public NetcastTVService(ServiceDescription serviceDescription) {
        super(serviceDescription, "Launcher", "KeyControl");
        serviceDescription.setPort(PORT);
    }

    @Override
    public boolean isPairingRequired() {
        return true;
    }

    /** A TV paired before takes its saved PIN again; else it is asked to show one. */
    @Override
    public void connect() {
        Util.runInBackground(() -> {
            try {
                String key = serviceDescription.getPairingKey();
                if (key != null && pairing("<name>hello</name><value>" + key + "</value><port>" + PORT + "</port>") == 200) {
                    connected();
                    return;
                }
                int code = pairing("<name>showKey</name>");
                if (code != 200) {
                    throw new java.io.IOException("showKey: HTTP " + code);
                }
                if (listener != null) {
                    listener.onPairingRequired(this, PairingType.PIN_CODE);
                }
            } catch (Exception e) {
                if (listener != null) {
                    listener.onConnectionFailure(this, new ServiceCommandError("Netcast TV not reachable", e));
                }
            }
        });
    }

    @Override
    public void sendPairingKey(final String pairingKey) {
        Util.runInBackground(() -> {
            try {
                int code = pairing("<name>hello</name><value>" + pairingKey + "</value><port>" + PORT + "</port>");
                if (code != 200) {
                    throw new java.io.IOException("hello: HTTP " + code);
                }
                serviceDescription.setPairingKey(pairingKey);
                connected();
            } catch (Exception e) {
                if (listener != null) {
                    listener.onConnectionFailure(this, new ServiceCommandError("Netcast pairing failed", e));
                }
            }
        });
    }

    @Override
    public void disconnect() {
        if (connected) {
            Util.runInBackground(() -> {
                try {
                    pairing("<name>byebye</name><port>" + PORT + "</port>");
                } catch (Exception ignore) {
                }
            });
        }
        super.disconnect();
    }

    private void connected() {
        connected = true;
        if (listener != null) {
            listener.onConnectionSuccess(this);
        }
    }

    @Override
    public void getAppList(final AppListListener listener) {
        Util.runInBackground(() -> {
            try {
                Util.Response response = Util.http("GET", getBaseUrl() + "/udap/api/data?target=applist_get&type=1&index=0&number=0",
                        null, null, headers());
                if (response.code != 200) {
                    throw new java.io.IOException("HTTP " + response.code);
                }
                List<AppInfo> apps = new ArrayList<>();
                Matcher matcher = DATA.matcher(response.body);
                while (matcher.find()) {
                    AppInfo app = new AppInfo();
                    app.setId(value(matcher.group(1), "auid"));
                    app.setName(value(matcher.group(1), "name"));
                    apps.add(app);
                }
                Util.postSuccess(listener, apps);
            } catch (Exception e) {
                Util.postError(listener, new ServiceCommandError("Netcast app list failed", e));
            }
        });
    }

    @Override
    public void launchAppWithInfo(final AppInfo appInfo, Object params, final AppLaunchListener listener) {
        // On success the listener gets a bare new LaunchSession, unlike Connect SDK, which fills
        // the session with the app id, the service and the app session type.
        command("<name>AppExecute</name><auid>" + escape(appInfo.getId()) + "</auid><appname>" + escape(appInfo.getName())
                + "</appname><contentId></contentId>", new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object object) {
                if (listener != null) {
                    listener.onSuccess(new LaunchSession());
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        int code = code(keyCode);
        if (code == 0) {
            Util.postError(listener, new ServiceCommandError("Netcast has no key " + keyCode));
            return;
        }
        command("<name>HandleKeyInput</name><value>" + code + "</value>", listener);
    }

    private void command(final String api, final ResponseListener<Object> listener) {
        Util.runInBackground(() -> {
            try {
                Util.Response response = Util.http("POST", getBaseUrl() + "/udap/api/command", "text/xml; charset=utf-8",
                        envelope("command", api), headers());
                if (response.code != 200) {
                    throw new java.io.IOException("HTTP " + response.code);
                }
                Util.postSuccess(listener, null);
            } catch (Exception e) {
                Util.postError(listener, new ServiceCommandError("Netcast command failed", e));
            }
        });
    }

    private int pairing(String api) throws java.io.IOException {
        return Util.http("POST", getBaseUrl() + "/udap/api/pairing", "text/xml; charset=utf-8", envelope("pairing", api), headers()).code;
    }

    private static String envelope(String type, String api) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><envelope><api type=\"" + type + "\">" + api + "</api></envelope>";
    }

    private static Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", "UDAP/2.0");
        return headers;
    }

    private static String value(String xml, String tag) {
        Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return matcher.find() ? matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** UDAP key codes; 0 where a Netcast remote has no such key. */
    private static int code(KeyCode keyCode) {
        switch (keyCode) {
            case NUM_0: case NUM_1: case NUM_2: case NUM_3: case NUM_4:
            case NUM_5: case NUM_6: case NUM_7: case NUM_8: case NUM_9:
                return 2 + keyCode.ordinal() - KeyCode.NUM_0.ordinal();
            case POWER:
                return 1;
            case UP:
                return 12;
            case DOWN:
                return 13;
            case LEFT:
                return 14;
            case RIGHT:
                return 15;
            case ENTER:
                return 20;
            case HOME:
                return 21;
            case MENU:
                return 22;
            case BACK:
                return 23;
            case VOLUME_UP:
                return 24;
            case VOLUME_DOWN:
                return 25;
            case MUTE:
                return 26;
            case CHANNEL_UP:
                return 27;
            case CHANNEL_DOWN:
                return 28;
            case BLUE:
                return 29;
            case GREEN:
                return 30;
            case RED:
                return 31;
            case YELLOW:
                return 32;
            case PLAY:
                return 33;
            case PAUSE:
                return 34;
            case GUIDE:
                return 44;
            case CHANNEL_LIST:
                return 50;
            case DASH:
                return 402;
            case PREVIOUS_CHANNEL:
                return 403;
            case EXIT:
                return 412;
            default:
                return 0;
        }
    }
}
