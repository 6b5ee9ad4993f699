package standin.samsung;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLSocket;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;
import standin.Ssdp;
import standin.hosts.Hosts;

/**
 * Stand-in Samsung TVs, plain stand-ins that let the app's Samsung code run:
 * 127.0.0.20 a Tizen TV (2016+): REST on 8001 (/api/v2/ device info, /api/v2/applications/<id>
 * status and launch, /ws/apps/<title>) and the remote-control websocket on 8001 and, with token
 * authentication, 8002 (TLS);
 * 127.0.0.21 an H/J TV (2014-15): REST on 8001 and the PIN page and pairing steps on 8080
 * (HjPairing);
 * 127.0.0.22 a pre-2014 TV: the TCP 55000 remote (OldRemote).
 * Each is found through standin.Ssdp as a media renderer (and the newer two as DIAL devices,
 * launching apps by name on 8080), with its UPnP description on 9197 /dmr.
 * Each keeps its state (power, installed apps, the running app, PIN, tokens) and prints each
 * command it receives, prefixed with its name.
 */
public class SamsungTv {
    public enum Kind {TIZEN, HJ, OLD}

    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String DIAL = "urn:dial-multiscreen-org:service:dial:1";
    private static final List<SamsungTv> tvs = new ArrayList<>();

    final String name;
    final String address;
    final String modelName;
    final String friendlyName;
    final Kind kind;
    /** Installed apps, id to name. */
    final Map<String, String> installed = new LinkedHashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final List<Object> servers = new ArrayList<>();
    private HjPairing pairing;
    final Random random = new Random();
    volatile boolean power = true;
    volatile String runningApp;

    SamsungTv(String name, String address, String modelName, String friendlyName, Kind kind) {
        this.name = name;
        this.address = address;
        this.modelName = modelName;
        this.friendlyName = friendlyName;
        this.kind = kind;
        installed.put("3201907018807", "Netflix");
        installed.put("111299001912", "YouTube");
        installed.put("3201606009684", "Spotify");
        installed.put("3201512006963", "Plex");
        installed.put("3201710015067", "ZDFmediathek");
    }

    public static synchronized void start() throws Exception {
        if (!tvs.isEmpty()) return;
        tvs.add(new SamsungTv("samsung-tizen", "127.0.0.20", "UE43TU7100UXXU", "[TV] Samsung 7 Series (43)", Kind.TIZEN));
        tvs.add(new SamsungTv("samsung-hj", "127.0.0.21", "UE40J6200AWXXU", "[TV] Samsung J6200 (40)", Kind.HJ));
        tvs.add(new SamsungTv("samsung-old", "127.0.0.22", "UE40F6400AKXXU", "[TV] Samsung F6400 (40)", Kind.OLD));
        for (SamsungTv tv : tvs) tv.open();
    }

    public static synchronized void stop() {
        for (SamsungTv tv : tvs) {
            Ssdp.unregister(tv.id() + "::" + MEDIA_RENDERER);
            Ssdp.unregister(tv.id() + "::" + DIAL);
            for (Object server : tv.servers) {
                if (server instanceof NanoHTTPD) ((NanoHTTPD) server).stop();
                else ((OldRemote) server).close();
            }
        }
        tvs.clear();
    }

    public static synchronized SamsungTv at(String address) {
        for (SamsungTv tv : tvs) if (tv.address.equals(address)) return tv;
        return null;
    }

    /** What the TV's screen shows of a PIN page, or null. */
    public String getPin() {
        return pairing == null ? null : pairing.shownPin();
    }

    public String getRunningApp() {
        return runningApp;
    }

    private void open() throws Exception {
        Ssdp.register(MEDIA_RENDERER, id() + "::" + MEDIA_RENDERER, "http://" + address + ":9197/dmr");
        if (kind == Kind.OLD) {
            servers.add(new OldRemote(this));
            serve(new Rest(9197));
            return;
        }
        if (kind == Kind.HJ) pairing = new HjPairing(this);
        Ssdp.register(DIAL, id() + "::" + DIAL, "http://" + address + ":9197/dmr");
        for (int port : new int[]{8001, 8080, 9197}) serve(new Rest(port));
        if (kind == Kind.TIZEN) {
            Rest secure = new Rest(8002);
            secure.setServerSocketFactory(() -> new ServerSocket() {
                @Override
                public Socket accept() throws IOException {
                    Socket plain = super.accept();
                    try {
                        SSLSocket socket = (SSLSocket) Hosts.sslContext().getSocketFactory().createSocket(plain, address, plain.getPort(), true);
                        socket.setUseClientMode(false);
                        return socket;
                    } catch (Exception e) {
                        plain.close();
                        throw new IOException(e);
                    }
                }
            });
            serve(secure);
        }
    }

    private void serve(Rest rest) throws IOException {
        rest.start(0, true);
        servers.add(rest);
    }

    private String id() {
        return "uuid:" + new UUID(address.hashCode(), modelName.hashCode());
    }

    void print(String line) {
        System.out.println(name + ": " + line);
    }

    private JsonObject deviceInfo() {
        String id = id();
        JsonObject device = new JsonObject();
        device.addProperty("FrameTVSupport", "false");
        device.addProperty("OS", "Tizen");
        device.addProperty("PowerState", power ? "on" : "standby");
        device.addProperty("TokenAuthSupport", String.valueOf(kind == Kind.TIZEN));
        // The country code here, and the version further down, are fixed values; a real TV reports
        // its own.
        device.addProperty("countryCode", "GB");
        device.addProperty("duid", id);
        device.addProperty("id", id);
        device.addProperty("ip", address);
        device.addProperty("modelName", modelName);
        device.addProperty("name", friendlyName);
        device.addProperty("type", "Samsung SmartTV");
        JsonObject info = new JsonObject();
        info.add("device", device);
        info.addProperty("id", id);
        info.addProperty("name", friendlyName);
        info.addProperty("type", "Samsung SmartTV");
        info.addProperty("uri", "http://" + address + ":8001/api/v2/");
        info.addProperty("version", "2.0.25");
        return info;
    }

    private String description() {
        // The description names only the device type, names, maker, model and UDN; a real UPnP
        // media renderer's description also lists its services, such as AVTransport and
        // RenderingControl.
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>" + MEDIA_RENDERER + "</deviceType><friendlyName>" + friendlyName + "</friendlyName>"
                + "<manufacturer>Samsung Electronics</manufacturer><modelName>" + modelName + "</modelName>"
                + "<UDN>" + id() + "</UDN></device></root>";
    }

    private void launch(String appId) {
        runningApp = appId;
        print("opens " + installed.get(appId) + " (" + appId + ")");
    }

    private boolean launchByName(String title) {
        for (Map.Entry<String, String> app : installed.entrySet()) {
            if (app.getValue().equalsIgnoreCase(title)) {
                launch(app.getKey());
                return true;
            }
        }
        return false;
    }

    static NanoHTTPD.Response json(NanoHTTPD.Response.Status status, String body) {
        return NanoHTTPD.newFixedLengthResponse(status, "application/json", body);
    }

    static String body(NanoHTTPD.IHTTPSession session) throws IOException, NanoHTTPD.ResponseException {
        Map<String, String> files = new HashMap<>();
        session.parseBody(files);
        String body = files.get("postData");
        return body == null ? "" : body;
    }

    /** REST on 8001 and the remote-control websocket on 8001 / 8002 (Tizen only). */
    private class Rest extends NanoWSD {
        private final int port;

        Rest(int port) {
            super(address, port);
            this.port = port;
        }

        @Override
        public Response serve(IHTTPSession session) {
            return kind == Kind.TIZEN && (port == 8001 || port == 8002) ? super.serve(session) : serveHttp(session);
        }

        @Override
        protected Response serveHttp(IHTTPSession session) {
            try {
                String uri = session.getUri();
                String body = body(session);
                print(session.getMethod() + " :" + port + uri + (session.getQueryParameterString() == null ? "" : "?" + session.getQueryParameterString())
                        + (body.isEmpty() ? "" : " " + body));
                if (uri.equals("/dmr")) {
                    Response response = newFixedLengthResponse(Response.Status.OK, "text/xml", description());
                    if (kind != Kind.OLD) response.addHeader("Application-URL", "http://" + address + ":8080/ws/apps/");
                    return response;
                }
                if (port == 8080) {
                    if (pairing != null && (uri.startsWith("/ws/apps/CloudPINPage") || uri.equals("/ws/pairing"))) {
                        return pairing.serve(session, uri, body);
                    }
                    // Apart from the PIN page, only a POST to a known app name is handled on 8080;
                    // a GET of an app's DIAL URL or a DELETE of its run URL falls through to 404
                    // here, where a DIAL server answers with the app's state or stops the app.
                    if (uri.startsWith("/ws/apps/") && session.getMethod() == Method.POST && launchByName(uri.substring("/ws/apps/".length()))) {
                        Response response = newFixedLengthResponse(Response.Status.CREATED, "text/plain", "");
                        response.addHeader("LOCATION", "http://" + address + ":8080" + uri + "/run");
                        return response;
                    }
                } else if (port != 9197) {
                    Response response = api(session, uri);
                    if (response != null) return response;
                }
                return json(Response.Status.NOT_FOUND, "{\"code\":404,\"message\":\"Not found\"}");
            } catch (Exception e) {
                return json(Response.Status.INTERNAL_ERROR, "{\"message\":\"" + e + "\"}");
            }
        }

        /** The REST API on 8001 / 8002, or null. */
        private Response api(IHTTPSession session, String uri) {
            if (uri.equals("/api/v2/") && session.getMethod() == Method.GET) {
                return json(Response.Status.OK, deviceInfo().toString());
            }
            if (uri.startsWith("/api/v2/applications/")) {
                String appId = uri.substring("/api/v2/applications/".length());
                if (!installed.containsKey(appId)) return null;
                if (session.getMethod() == Method.POST) {
                    launch(appId);
                    return json(Response.Status.OK, "true");
                }
                if (session.getMethod() == Method.DELETE) {
                    if (appId.equals(runningApp)) runningApp = null;
                    return json(Response.Status.OK, "true");
                }
                JsonObject app = new JsonObject();
                app.addProperty("id", appId);
                app.addProperty("name", installed.get(appId));
                app.addProperty("running", appId.equals(runningApp));
                // The app version is a fixed value and visible simply mirrors running; a real TV
                // reports the app's own version.
                app.addProperty("version", "1.0.0");
                app.addProperty("visible", appId.equals(runningApp));
                return json(Response.Status.OK, app.toString());
            }
            if (uri.startsWith("/ws/apps/") && session.getMethod() == Method.POST && launchByName(uri.substring("/ws/apps/".length()))) {
                return newFixedLengthResponse(Response.Status.OK, "text/plain", "");
            }
            return null;
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession handshake) {
            return new Remote(handshake, port);
        }
    }

    /** One remote-control websocket client. */
    private class Remote extends NanoWSD.WebSocket {
        private final int port;

        Remote(NanoHTTPD.IHTTPSession handshake, int port) {
            super(handshake);
            this.port = port;
        }

        @Override
        protected void onOpen() {
            Map<String, String> parameters = getHandshakeRequest().getParms();
            String remote = parameters.get("name") == null ? "?" : new String(Base64.getMimeDecoder().decode(parameters.get("name").trim()));
            print("websocket :" + port + getHandshakeRequest().getUri() + " from " + remote);
            JsonObject data = new JsonObject();
            // The clients list is always empty here; a real TV lists the connected remotes in it.
            data.add("clients", new JsonArray());
            data.addProperty("id", Integer.toHexString(random.nextInt()));
            if (port == 8002) {
                String token = parameters.get("token");
                synchronized (tokens) {
                    // A missing or unknown token gets a fresh token at once, with nothing asked on
                    // screen; a real TV asks the viewer to allow a new remote first and can refuse
                    // it.
                    if (token == null || !tokens.contains(token)) {
                        token = String.valueOf(10000000 + random.nextInt(90000000));
                        tokens.add(token);
                        print("remote " + remote + " allowed, token " + token);
                    }
                }
                data.addProperty("token", token);
            }
            emit("ms.channel.connect", data);
        }

        @Override
        protected void onMessage(NanoWSD.WebSocketFrame frame) {
            String message = frame.getTextPayload();
            print("< " + message);
            try {
                JsonObject json = JsonParser.parseString(message).getAsJsonObject();
                JsonObject params = json.getAsJsonObject("params");
                String method = json.get("method").getAsString();
                if (method.equals("ms.remote.control")) {
                    String key = params.get("DataOfCmd").getAsString();
                    String cmd = params.get("Cmd").getAsString();
                    if (key.equals("KEY_POWER") && !cmd.equals("Press")) {
                        power = !power;
                        print("power " + (power ? "on" : "off"));
                    } else {
                        // Keys other than KEY_POWER are only printed and change nothing, whereas a
                        // real TV acts on them; KEY_POWEROFF is not handled here either.
                        print("key " + key + " " + cmd);
                    }
                    return;
                }
                String event = params.get("event").getAsString();
                if (event.equals("ed.installedApp.get")) {
                    JsonArray apps = new JsonArray();
                    for (Map.Entry<String, String> app : installed.entrySet()) {
                        JsonObject item = new JsonObject();
                        item.addProperty("appId", app.getKey());
                        item.addProperty("app_type", 2);
                        item.addProperty("icon", "/opt/share/webappservice/apps_icon/FirstScreen/" + app.getKey() + "/250x250.png");
                        item.addProperty("name", app.getValue());
                        apps.add(item);
                    }
                    JsonObject data = new JsonObject();
                    data.add("data", apps);
                    emit(event, data);
                } else if (event.equals("ed.apps.icon")) {
                    JsonObject data = new JsonObject();
                    data.addProperty("iconPath", params.getAsJsonObject("data").get("iconPath").getAsString());
                    // Every iconPath gets the same icon.png here, not the icon of the app asked
                    // for.
                    try (InputStream icon = Hosts.class.getResourceAsStream("icon.png")) {
                        data.addProperty("imageBase64", Base64.getEncoder().encodeToString(icon.readAllBytes()));
                    }
                    emit(event, data);
                } else if (event.equals("ed.apps.launch")) {
                    String appId = params.getAsJsonObject("data").get("appId").getAsString();
                    if (installed.containsKey(appId)) launch(appId);
                }
            } catch (Exception e) {
                print("not understood: " + e);
            }
        }

        private void emit(String event, JsonObject data) {
            JsonObject message = new JsonObject();
            message.add("data", data);
            message.addProperty("event", event);
            message.addProperty("from", "host");
            try {
                send(message.toString());
            } catch (IOException e) {
                print("send failed: " + e);
            }
        }

        @Override
        protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            print("websocket :" + port + " closed");
        }

        @Override
        protected void onPong(NanoWSD.WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
        }
    }
}
