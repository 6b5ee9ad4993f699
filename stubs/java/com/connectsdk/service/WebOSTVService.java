// Part of the Connect SDK replacement (not served by any registry): LG webOS TVs over the
// second-screen websocket (port 3000): registration with PIN pairing, keys through the pointer
// input socket, volume and mute, apps, channels, media.
package com.connectsdk.service;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ChannelInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.Util;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Only Launcher, KeyControl, VolumeControl, TVControl and MediaPlayer are offered here, unlike
 * Connect SDK's WebOSTVService, which also covers web apps, toasts, external inputs, power, media
 * control and mouse control among others.
 */
public class WebOSTVService extends DeviceService implements Launcher, KeyControl, VolumeControl, TVControl, MediaPlayer {
    public static final String ID = "webOS TV";
    public static final String FILTER = "urn:lge-com:service:webos-second-screen:1";
    private static final int PORT = 3000;
    private static final String[] PERMISSIONS = {"LAUNCH", "CONTROL_AUDIO", "CONTROL_POWER", "CONTROL_INPUT_TV",
            "CONTROL_INPUT_MEDIA_PLAYBACK", "CONTROL_MOUSE_AND_KEYBOARD", "READ_INSTALLED_APPS",
            "READ_TV_CHANNEL_LIST", "READ_CURRENT_CHANNEL"};

    private interface MessageHandler {
        void on(JSONObject message);
    }

    private volatile WebSocketClient socket;
    private volatile WebSocketClient pointer;
    private volatile boolean registering;
    private final Map<String, MessageHandler> handlers = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();

    /**
     * The constructor takes only a ServiceDescription, unlike Connect SDK, whose service
     * constructors also take a ServiceConfig.
     */
    public WebOSTVService(ServiceDescription serviceDescription) {
        super(serviceDescription, "Launcher", "KeyControl", "VolumeControl", "VolumeControl.Subscribe",
                "VolumeControl.Mute.Subscribe", "TVControl", "MediaPlayer");
        serviceDescription.setPort(PORT);
    }

    @Override
    public boolean isPairingRequired() {
        return true;
    }

    /** Opens the websocket and registers; a saved client key skips the PIN. */
    @Override
    public void connect() {
        registering = true;
        WebSocketClient client = new WebSocketClient(URI.create("ws://" + serviceDescription.getIpAddress() + ":" + PORT)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                try {
                    JSONObject manifest = new JSONObject().put("manifestVersion", 1).put("permissions", new JSONArray(PERMISSIONS));
                    JSONObject payload = new JSONObject().put("forcePairing", false).put("manifest", manifest)
                            .put("pairingType", pairingType == PairingType.PIN_CODE ? "PIN"
                                    : pairingType == PairingType.MIXED ? "COMBINED" : "PROMPT");
                    if (serviceDescription.getPairingKey() != null) {
                        payload.put("client-key", serviceDescription.getPairingKey());
                    }
                    send(new JSONObject().put("type", "register").put("id", "register_0").put("payload", payload).toString());
                } catch (Exception e) {
                    close();
                }
            }

            @Override
            public void onMessage(String text) {
                if (this == socket) {
                    message(text);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                if (this == socket) {
                    closed(new ServiceCommandError("webOS socket closed: " + code + " " + reason));
                }
            }

            @Override
            public void onError(Exception e) {
            }
        };
        WebSocketClient previous = socket;
        socket = client;
        if (previous != null) {
            previous.close();
        }
        client.connect();
    }

    @Override
    public void sendPairingKey(String pairingKey) {
        Util.runInBackground(() -> {
            try {
                call("ssap://pairing/setPin", new JSONObject().put("pin", pairingKey));
            } catch (Exception e) {
                fail(new ServiceCommandError("webOS pairing failed", e));
            }
        });
    }

    @Override
    public void disconnect() {
        WebSocketClient client = socket;
        socket = null;
        registering = false;
        closePointer();
        if (client != null) {
            client.close();
        }
        handlers.clear();
        super.disconnect();
    }

    private void message(String text) {
        try {
            JSONObject message = new JSONObject(text);
            String type = message.optString("type");
            String id = message.optString("id");
            JSONObject payload = message.optJSONObject("payload");
            if (!"register_0".equals(id)) {
                MessageHandler handler = handlers.get(id);
                if (handler != null) {
                    handler.on(message);
                }
            } else if ("registered".equals(type)) {
                serviceDescription.setPairingKey(payload.optString("client-key", serviceDescription.getPairingKey()));
                registering = false;
                connected = true;
                if (listener != null) {
                    listener.onConnectionSuccess(this);
                }
            } else if ("response".equals(type) && payload != null && payload.has("pairingType")) {
                String pairing = payload.getString("pairingType");
                if (listener != null) {
                    listener.onPairingRequired(this, "PIN".equals(pairing) ? PairingType.PIN_CODE
                            : "COMBINED".equals(pairing) ? PairingType.MIXED : PairingType.FIRST_SCREEN);
                }
            } else if ("error".equals(type)) {
                fail(new ServiceCommandError("webOS registration: " + message.optString("error")));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Registration ended without success: the session is closed and the failure reported. */
    private void fail(ServiceCommandError error) {
        WebSocketClient client = socket;
        socket = null;
        if (client != null) {
            client.close();
        }
        closed(error);
    }

    private void closed(ServiceCommandError error) {
        socket = null;
        closePointer();
        handlers.clear();
        boolean wasRegistering = registering;
        boolean wasConnected = connected;
        registering = false;
        connected = false;
        if (listener == null) {
            return;
        }
        if (wasRegistering) {
            listener.onConnectionFailure(this, error);
        } else if (wasConnected) {
            listener.onDisconnect(this, error);
        }
    }

    /** Sends a request and waits up to 5 s for its answer; returns the answer's payload. */
    private JSONObject call(String uri, JSONObject payload) throws Exception {
        final JSONObject[] answer = new JSONObject[1];
        final CountDownLatch latch = new CountDownLatch(1);
        String id = send("request", uri, payload, message -> {
            answer[0] = message;
            latch.countDown();
        });
        try {
            if (!latch.await(5, TimeUnit.SECONDS)) {
                throw new java.io.IOException("no answer to " + uri);
            }
        } finally {
            handlers.remove(id);
        }
        JSONObject result = answer[0].optJSONObject("payload");
        if ("error".equals(answer[0].optString("type")) || result == null || !result.optBoolean("returnValue", true)) {
            throw new java.io.IOException(uri + ": " + answer[0].optString("error", String.valueOf(result)));
        }
        return result;
    }

    private String send(String type, String uri, JSONObject payload, MessageHandler handler) throws Exception {
        WebSocketClient client = socket;
        if (client == null || !client.isOpen()) {
            throw new java.io.IOException("webOS TV not connected");
        }
        String id = type + "_" + nextId.incrementAndGet();
        handlers.put(id, handler);
        JSONObject message = new JSONObject().put("type", type).put("id", id).put("uri", uri);
        if (payload != null) {
            message.put("payload", payload);
        }
        client.send(message.toString());
        return id;
    }

    private interface Answer<T> {
        T from(JSONObject payload) throws Exception;
    }

    /** Runs one request off the main thread and hands its converted answer to the listener. */
    private <T> void request(final String uri, final JSONObject payload, final Answer<T> answer, final ResponseListener<T> listener) {
        Util.runInBackground(() -> {
            try {
                Util.postSuccess(listener, answer.from(call(uri, payload)));
            } catch (Exception e) {
                Util.postError(listener, new ServiceCommandError("webOS " + uri + " failed", e));
            }
        });
    }

    private <T, L extends ResponseListener<T>> ServiceSubscription<L> subscribe(String uri, final Answer<T> answer, final L listener) {
        final String[] id = new String[1];
        try {
            id[0] = send("subscribe", uri, null, message -> {
                try {
                    JSONObject payload = message.optJSONObject("payload");
                    if ("error".equals(message.optString("type")) || payload == null) {
                        throw new java.io.IOException(message.optString("error"));
                    }
                    Util.postSuccess(listener, answer.from(payload));
                } catch (Exception e) {
                    Util.postError(listener, new ServiceCommandError("webOS " + uri + " failed", e));
                }
            });
        } catch (Exception e) {
            Util.postError(listener, new ServiceCommandError("webOS " + uri + " failed", e));
        }
        return () -> {
            if (id[0] != null && handlers.remove(id[0]) != null) {
                try {
                    socket.send(new JSONObject().put("type", "unsubscribe").put("id", id[0]).put("uri", uri).toString());
                } catch (Exception ignore) {
                }
            }
        };
    }

    @Override
    public void getAppList(AppListListener listener) {
        request("ssap://com.webos.applicationManager/listApps", null, payload -> {
            JSONArray list = payload.getJSONArray("apps");
            List<AppInfo> apps = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject raw = list.getJSONObject(i);
                AppInfo app = new AppInfo();
                app.setId(raw.getString("id"));
                app.setName(raw.optString("title"));
                app.setRawData(raw);
                apps.add(app);
            }
            return apps;
        }, listener);
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {
        try {
            // Here params is dropped and the answer becomes a bare new LaunchSession, unlike
            // Connect SDK, which passes params to the app and fills the session with the app id
            // and the service.
            request("ssap://system.launcher/launch", new JSONObject().put("id", appInfo.getId()),
                    payload -> new LaunchSession(), listener);
        } catch (Exception e) {
            Util.postError(listener, new ServiceCommandError("webOS launch failed", e));
        }
    }

    /** Power goes to the system service; every other key is a button of the pointer socket. */
    @Override
    public void sendKeyCode(final KeyCode keyCode, final ResponseListener<Object> listener) {
        if (keyCode == KeyCode.POWER) {
            request("ssap://system/turnOff", null, payload -> null, listener);
            return;
        }
        Util.runInBackground(() -> {
            try {
                WebSocketClient input = pointer;
                if (input == null || !input.isOpen()) {
                    String path = call("ssap://com.webos.service.networkinput/getPointerInputSocket", null).getString("socketPath");
                    input = new WebSocketClient(URI.create(path)) {
                        @Override
                        public void onOpen(ServerHandshake handshake) {
                        }

                        @Override
                        public void onMessage(String message) {
                        }

                        @Override
                        public void onClose(int code, String reason, boolean remote) {
                        }

                        @Override
                        public void onError(Exception ex) {
                        }
                    };
                    if (!input.connectBlocking(3, TimeUnit.SECONDS)) {
                        throw new java.io.IOException("pointer input socket not reachable");
                    }
                    pointer = input;
                }
                input.send("type:button\nname:" + button(keyCode) + "\n\n");
                Util.postSuccess(listener, null);
            } catch (Exception e) {
                Util.postError(listener, new ServiceCommandError("webOS key " + keyCode + " failed", e));
            }
        });
    }

    private void closePointer() {
        WebSocketClient input = pointer;
        pointer = null;
        if (input != null) {
            input.close();
        }
    }

    private static String button(KeyCode keyCode) {
        switch (keyCode) {
            case NUM_0: case NUM_1: case NUM_2: case NUM_3: case NUM_4:
            case NUM_5: case NUM_6: case NUM_7: case NUM_8: case NUM_9:
                return String.valueOf(keyCode.ordinal() - KeyCode.NUM_0.ordinal());
            case CHANNEL_UP:
                return "CHANNELUP";
            case CHANNEL_DOWN:
                return "CHANNELDOWN";
            case CHANNEL_LIST:
                return "LIST";
            case PREVIOUS_CHANNEL:
                return "FLASHBACK";
            case VOLUME_UP:
                return "VOLUMEUP";
            case VOLUME_DOWN:
                return "VOLUMEDOWN";
            default:
                return keyCode.name();
        }
    }

    @Override
    public void volumeUp(ResponseListener<Object> listener) {
        request("ssap://audio/volumeUp", null, payload -> null, listener);
    }

    @Override
    public void volumeDown(ResponseListener<Object> listener) {
        request("ssap://audio/volumeDown", null, payload -> null, listener);
    }

    @Override
    public void setMute(boolean isMute, ResponseListener<Object> listener) {
        try {
            request("ssap://audio/setMute", new JSONObject().put("mute", isMute), payload -> null, listener);
        } catch (Exception e) {
            Util.postError(listener, new ServiceCommandError("webOS mute failed", e));
        }
    }

    @Override
    public void getMute(MuteListener listener) {
        request("ssap://audio/getMute", null, payload -> payload.getBoolean("mute"), listener);
    }

    @Override
    public ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener) {
        return subscribe("ssap://audio/getVolume", payload -> payload.getInt("volume") / 100f, listener);
    }

    @Override
    public ServiceSubscription<MuteListener> subscribeMute(MuteListener listener) {
        return subscribe("ssap://audio/getMute", payload -> payload.getBoolean("mute"), listener);
    }

    @Override
    public void getChannelList(ChannelListListener listener) {
        request("ssap://tv/getChannelList", null, payload -> {
            JSONArray list = payload.getJSONArray("channelList");
            List<ChannelInfo> channels = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                channels.add(new ChannelInfo(list.getJSONObject(i)));
            }
            return channels;
        }, listener);
    }

    @Override
    public void setChannel(ChannelInfo channelInfo, ResponseListener<Object> listener) {
        try {
            JSONObject payload = channelInfo.getId() != null ? new JSONObject().put("channelId", channelInfo.getId())
                    : new JSONObject().put("channelNumber", channelInfo.getNumber());
            request("ssap://tv/openChannel", payload, answer -> null, listener);
        } catch (Exception e) {
            Util.postError(listener, new ServiceCommandError("webOS channel failed", e));
        }
    }

    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener) {
        try {
            JSONObject payload = new JSONObject().put("target", mediaInfo.getUrl()).put("mimeType", mediaInfo.getMimeType())
                    .put("title", mediaInfo.getTitle()).put("description", mediaInfo.getDescription()).put("loop", shouldLoop);
            // The answer becomes a MediaLaunchObject built with no arguments, unlike Connect SDK,
            // which gives it the launch session and the service's media control.
            request("ssap://media.viewer/open", payload,
                    answer -> new MediaLaunchObject(), listener);
        } catch (Exception e) {
            Util.postError(listener, new ServiceCommandError("webOS media failed", e));
        }
    }
}
