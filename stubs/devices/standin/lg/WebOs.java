// Stand-in (test and start-command side) for an LG webOS TV, which can't be had here: on
// 127.0.0.12 it serves its UPnP description (port 1754), the second-screen websocket (port 3000:
// registration with a PIN shown here, apps, channels, volume and mute with subscriptions, media,
// power) and the pointer input socket for keys, announced to the SSDP stand-in. It keeps its
// state and prints each command.
package standin.lg;

import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Http;
import standin.Ssdp;

/**
 * Keeps one TV instance behind start() and stop(), which bind the websocket server on port 3000
 * and the description server on port 1754 together and add or withdraw the SSDP entry. Every
 * websocket frame goes to the synchronized message(): frames starting with "type:" are pointer
 * keys handled by button(), and the rest are JSON dispatched by type and uri. For any other uri, a
 * connection must first register, either with a client key handed out earlier or by sending the
 * current PIN through setPin; until then it gets a 401 error. Subscriptions record the request id
 * and uri, and after each audio change every subscriber gets a fresh response under its own id.
 * Closing a connection drops its registration and subscriptions.
 */
public final class WebOs {
    private static final String HOST = "127.0.0.12";
    private static final String USN = "uuid:7f3c1e52-0012-4b8e-a1c4-000000000012";
    private static final String ST = "urn:lge-com:service:webos-second-screen:1";
    private static WebOs tv;
    private static HttpServer description;

    private final WebSocketServer server;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<String> clientKeys = new CopyOnWriteArrayList<>();
    private final Map<WebSocket, Boolean> registered = new ConcurrentHashMap<>();
    /** subscription id → its connection and uri */
    private final Map<String, Object[]> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, String> apps = new LinkedHashMap<>();
    private final List<JSONObject> channels = new ArrayList<>();
    private String pointerPath;
    private String pin;
    private boolean powerOn = true;
    private int volume = 10;
    private boolean muted;
    private String foregroundApp = "com.webos.app.livetv";
    private String channelId;
    private String media;

    private WebOs() throws Exception {
        server = new WebSocketServer(new InetSocketAddress(HOST, 3000)) {
            @Override
            public void onStart() {
            }

            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                opened(handshake);
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                closed(conn);
            }

            @Override
            public void onError(WebSocket conn, Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onMessage(WebSocket conn, String text) {
                message(conn, text);
            }
        };
        server.setReuseAddr(true);
        apps.put("netflix", "Netflix");
        apps.put("youtube.leanback.v4", "YouTube");
        apps.put("amazon", "Prime Video");
        apps.put("com.webos.app.livetv", "Live TV");
        apps.put("com.webos.app.photovideo", "Photo & Video");
        for (int i = 1; i <= 3; i++) {
            // Three fixed channels stand in for the tuned channel list a real TV would report.
            channels.add(new JSONObject().put("channelId", "1_" + i + "_" + i + "_0_0_0").put("channelNumber", String.valueOf(i))
                    .put("channelName", new String[]{"BBC One", "Канал 2", "Arte"}[i - 1]).put("majorNumber", i).put("minorNumber", 0));
        }
        channelId = channels.get(0).getString("channelId");
    }

    /** Starts the webOS TV and registers it with the SSDP stand-in. */
    public static synchronized void start() {
        if (tv != null) {
            return;
        }
        try {
            tv = new WebOs();
            tv.server.start();
            description = HttpServer.create(new InetSocketAddress(HOST, 1754), 0);
            description.createContext("/", exchange -> {
                tv.log("describe");
                byte[] body = ("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                        + "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType><friendlyName>[LG] webOS TV OLED55C1</friendlyName>"
                        + "<manufacturer>LG Electronics</manufacturer><modelName>OLED55C1PUB</modelName><UDN>" + USN + "</UDN>"
                        + "<serviceList><service><serviceType>" + ST + "</serviceType></service></serviceList></device></root>")
                        .getBytes(StandardCharsets.UTF_8);
                Http.reply(exchange, 200, null, body);
            });
            description.start();
            Ssdp.register(ST, USN + "::" + ST, "http://" + HOST + ":1754/");
            System.out.println("[lg-webos] second screen on " + HOST + ":3000, description on :1754");
        } catch (Exception e) {
            throw new IllegalStateException("webOS stand-in cannot start on " + HOST, e);
        }
    }

    public static synchronized void stop() {
        if (tv != null) {
            Ssdp.unregister(USN + "::" + ST);
            description.stop(0);
            try {
                tv.server.stop(1000);
            } catch (InterruptedException ignore) {
            }
            tv = null;
        }
    }

    /** The running TV, or null. */
    public static WebOs tv() {
        return tv;
    }

    /** The PIN the TV shows while a pairing waits, else null. */
    public synchronized String pin() {
        return pin;
    }

    /** Every command received, in order, as printed. */
    public List<String> received() {
        return received;
    }

    private void opened(ClientHandshake handshake) {
        if (handshake.getResourceDescriptor().equals(pointerPath)) {
            log("pointer input socket opened");
        }
    }

    private void closed(WebSocket conn) {
        registered.remove(conn);
        subscriptions.values().removeIf(subscription -> subscription[0] == conn);
    }

    private synchronized void message(WebSocket conn, String text) {
        try {
            if (text.startsWith("type:")) {
                button(text);
                return;
            }
            JSONObject message = new JSONObject(text);
            String type = message.optString("type");
            String id = message.optString("id");
            JSONObject payload = message.optJSONObject("payload");
            if (type.equals("register")) {
                register(conn, id, payload);
            } else if (type.equals("unsubscribe")) {
                subscriptions.remove(id);
                log("unsubscribe " + message.optString("uri"));
            } else if (message.optString("uri").equals("ssap://pairing/setPin")) {
                setPin(conn, id, payload.optString("pin"));
            } else if (!registered.containsKey(conn)) {
                log(message.optString("uri") + " refused: not registered");
                conn.send(new JSONObject().put("type", "error").put("id", id).put("error", "401 insufficient permissions").toString());
            } else {
                String uri = message.optString("uri");
                if (type.equals("subscribe")) {
                    subscriptions.put(id, new Object[]{conn, uri});
                }
                JSONObject answer = request(uri, payload == null ? new JSONObject() : payload);
                if (answer == null) {
                    conn.send(new JSONObject().put("type", "error").put("id", id).put("error", "404 no such service or method").toString());
                } else {
                    conn.send(new JSONObject().put("type", "response").put("id", id).put("payload", answer.put("returnValue", true)).toString());
                    notifySubscribers(uri);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void register(WebSocket conn, String id, JSONObject payload) throws Exception {
        String key = payload.optString("client-key", null);
        if (key != null && clientKeys.contains(key)) {
            registered.put(conn, true);
            log("register with a known client key: registered");
            conn.send(new JSONObject().put("type", "registered").put("id", id).put("payload", new JSONObject().put("client-key", key)).toString());
            return;
        }
        pin = String.format("%08d", new Random().nextInt(100000000));
        log("register (" + payload.optString("pairingType") + "): PIN shown on the TV: " + pin);
        conn.send(new JSONObject().put("type", "response").put("id", id)
                .put("payload", new JSONObject().put("pairingType", "PIN").put("returnValue", true)).toString());
    }

    private void setPin(WebSocket conn, String id, String value) throws Exception {
        if (pin == null || !pin.equals(value)) {
            log("setPin " + value + ": wrong PIN");
            conn.send(new JSONObject().put("type", "error").put("id", id).put("error", "401 wrong PIN").toString());
            return;
        }
        pin = null;
        String key = UUID.randomUUID().toString().replace("-", "");
        clientKeys.add(key);
        registered.put(conn, true);
        log("setPin " + value + ": paired, registered");
        conn.send(new JSONObject().put("type", "response").put("id", id).put("payload", new JSONObject().put("returnValue", true)).toString());
        conn.send(new JSONObject().put("type", "registered").put("id", "register_0").put("payload", new JSONObject().put("client-key", key)).toString());
    }

    /** Carries out one ssap request; returns the answer's payload, or null for an unknown uri. */
    private JSONObject request(String uri, JSONObject payload) throws Exception {
        switch (uri) {
            case "ssap://audio/getVolume":
                log("getVolume (" + volume + ")");
                return new JSONObject().put("volume", volume).put("muted", muted);
            case "ssap://audio/getMute":
                log("getMute (" + muted + ")");
                return new JSONObject().put("mute", muted);
            case "ssap://audio/volumeUp":
                volume = Math.min(100, volume + 1);
                log("volumeUp (" + volume + ")");
                return new JSONObject();
            case "ssap://audio/volumeDown":
                volume = Math.max(0, volume - 1);
                log("volumeDown (" + volume + ")");
                return new JSONObject();
            case "ssap://audio/setMute":
                muted = payload.getBoolean("mute");
                log("setMute " + muted);
                return new JSONObject();
            case "ssap://system/turnOff":
                powerOn = false;
                log("turnOff (power off)");
                return new JSONObject();
            case "ssap://com.webos.applicationManager/listApps": {
                log("listApps");
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String> app : apps.entrySet()) {
                    list.put(new JSONObject().put("id", app.getKey()).put("title", app.getValue())
                            .put("visible", !app.getKey().equals("com.webos.app.photovideo")));
                }
                return new JSONObject().put("apps", list);
            }
            case "ssap://system.launcher/launch": {
                String app = payload.optString("id");
                if (!apps.containsKey(app)) {
                    log("launch " + app + " (no such app)");
                    return null;
                }
                foregroundApp = app;
                log("launch " + app + " (" + apps.get(app) + " in front)");
                return new JSONObject().put("id", app).put("sessionId", UUID.randomUUID().toString());
            }
            case "ssap://tv/getChannelList":
                log("getChannelList");
                return new JSONObject().put("channelList", new JSONArray(channels));
            case "ssap://tv/openChannel":
                for (JSONObject channel : channels) {
                    if (channel.getString("channelId").equals(payload.optString("channelId"))
                            || channel.getString("channelNumber").equals(payload.optString("channelNumber"))) {
                        channelId = channel.getString("channelId");
                        foregroundApp = "com.webos.app.livetv";
                        log("openChannel " + channel.getString("channelNumber") + " " + channel.getString("channelName"));
                        return new JSONObject();
                    }
                }
                log("openChannel " + payload + " (no such channel)");
                return null;
            case "ssap://media.viewer/open":
                media = payload.optString("target");
                foregroundApp = "com.webos.app.photovideo";
                log("media.viewer/open " + media + " (" + payload.optString("mimeType") + ", " + payload.optString("title") + ")");
                return new JSONObject().put("id", foregroundApp).put("sessionId", UUID.randomUUID().toString());
            case "ssap://com.webos.service.networkinput/getPointerInputSocket":
                pointerPath = "/resources/" + UUID.randomUUID().toString().replace("-", "") + "/netinput.pointer.sock";
                log("getPointerInputSocket");
                return new JSONObject().put("socketPath", "ws://" + HOST + ":3000" + pointerPath);
            default:
                log(uri + " (unknown)");
                return null;
        }
    }

    /** A pointer socket message: "type:button\nname:UP\n\n". */
    private void button(String text) throws Exception {
        String name = text.replaceAll("(?s).*name:([^\\n]*).*", "$1").trim();
        switch (name) {
            case "VOLUMEUP":
                volume = Math.min(100, volume + 1);
                notifySubscribers("ssap://audio/volumeUp");
                break;
            case "VOLUMEDOWN":
                volume = Math.max(0, volume - 1);
                notifySubscribers("ssap://audio/volumeDown");
                break;
            case "MUTE":
                muted = !muted;
                notifySubscribers("ssap://audio/setMute");
                break;
            case "CHANNELUP":
            case "CHANNELDOWN":
                for (int i = 0; i < channels.size(); i++) {
                    if (channels.get(i).getString("channelId").equals(channelId)) {
                        int next = (i + (name.equals("CHANNELUP") ? 1 : channels.size() - 1)) % channels.size();
                        channelId = channels.get(next).getString("channelId");
                        break;
                    }
                }
                break;
            case "HOME":
                foregroundApp = "com.webos.app.home";
                break;
            default:
                break;
        }
        log("button " + name + " (power " + (powerOn ? "on" : "off") + ", volume " + volume + (muted ? " muted" : "") + ", channel " + channelId + ", app " + foregroundApp + ")");
    }

    /** After a volume or mute change each subscriber of that state gets the new value. */
    private void notifySubscribers(String changedUri) throws Exception {
        if (!changedUri.startsWith("ssap://audio/") || changedUri.startsWith("ssap://audio/get")) {
            return;
        }
        for (Map.Entry<String, Object[]> subscription : subscriptions.entrySet()) {
            WebSocket conn = (WebSocket) subscription.getValue()[0];
            JSONObject payload = subscription.getValue()[1].equals("ssap://audio/getVolume")
                    ? new JSONObject().put("volume", volume).put("muted", muted) : new JSONObject().put("mute", muted);
            conn.send(new JSONObject().put("type", "response").put("id", subscription.getKey())
                    .put("payload", payload.put("returnValue", true)).toString());
        }
    }

    private void log(String line) {
        received.add(line);
        System.out.println("[lg-webos] " + line);
    }
}
