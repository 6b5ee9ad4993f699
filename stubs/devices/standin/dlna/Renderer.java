// Stand-in (test and start-command side) for a DLNA TV, which can't be had here: a UPnP media
// renderer on 127.0.0.14 (description, AVTransport and RenderingControl over SOAP) that also
// starts apps by DIAL, announced to the SSDP stand-in. It keeps its state (current media and
// transport state, volume, mute, running app) and prints each command.
package standin.dlna;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Http;
import standin.Ssdp;

public final class Renderer {
    private static Renderer tv;

    private static final String AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RENDERING_CONTROL = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String DIAL = "urn:dial-multiscreen-org:service:dial:1";
    private static final List<String> DIAL_APPS = Arrays.asList("Netflix", "YouTube", "AmazonInstantVideo");

    private final String name;
    private final String host;
    private final String uuid;
    private final String friendlyName;
    private final String manufacturer;
    private final String modelName;
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String mediaUri;
    private String mediaMetadata;
    private String transportState = "NO_MEDIA_PRESENT";
    private int volume = 15;
    private boolean muted;
    private String runningApp;

    /** A renderer on host, port 49152; name prefixes what it prints. */
    public Renderer(String name, String host, String uuid, String friendlyName, String manufacturer, String modelName) {
        this.name = name;
        this.host = host;
        this.uuid = uuid;
        this.friendlyName = friendlyName;
        this.manufacturer = manufacturer;
        this.modelName = modelName;
    }

    /** Starts the DLNA TV on 127.0.0.14 and registers it with the SSDP stand-in. */
    public static synchronized void start() {
        if (tv == null) {
            tv = new Renderer("dlna", "127.0.0.14", "5c9a3e2e-0014-4c1a-9d0e-000000000014", "Kitchen TV", "Generic", "DLNA TV 32");
            tv.serve();
        }
    }

    public static synchronized void stop() {
        if (tv != null) {
            tv.close();
            tv = null;
        }
    }

    /** The running DLNA TV, or null. */
    public static Renderer tv() {
        return tv;
    }

    public void serve() {
        try {
            server = HttpServer.create(new InetSocketAddress(host, 49152), 0);
        } catch (Exception e) {
            throw new IllegalStateException(name + " cannot bind " + host + ":49152", e);
        }
        server.createContext("/", this::handle);
        server.start();
        String location = "http://" + host + ":49152/description.xml";
        Ssdp.register("urn:schemas-upnp-org:device:MediaRenderer:1", "uuid:" + uuid + "::urn:schemas-upnp-org:device:MediaRenderer:1", location);
        Ssdp.register(DIAL, "uuid:" + uuid + "::" + DIAL, location);
        System.out.println("[" + name + "] UPnP renderer and DIAL on " + host + ":49152");
    }

    public void close() {
        Ssdp.unregister("uuid:" + uuid + "::urn:schemas-upnp-org:device:MediaRenderer:1");
        Ssdp.unregister("uuid:" + uuid + "::" + DIAL);
        server.stop(0);
    }

    /** Every command received, in order, as printed. */
    public List<String> received() {
        return received;
    }

    public synchronized String mediaUri() {
        return mediaUri;
    }

    private synchronized void handle(HttpExchange exchange) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (method.equals("GET") && path.equals("/description.xml")) {
                log("describe");
                exchange.getResponseHeaders().set("Application-URL", "http://" + host + ":49152/apps/");
                reply(exchange, 200, "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                        + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                        + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                        + "<friendlyName>" + friendlyName + "</friendlyName><manufacturer>" + manufacturer + "</manufacturer>"
                        + "<modelName>" + modelName + "</modelName><UDN>uuid:" + uuid + "</UDN><serviceList>"
                        + service(AV_TRANSPORT, "AVTransport") + service(RENDERING_CONTROL, "RenderingControl")
                        + "</serviceList></device></root>");
            } else if (method.equals("POST") && path.startsWith("/upnp/control/")) {
                String soapAction = exchange.getRequestHeaders().getFirst("SOAPACTION");
                String action = soapAction == null ? "" : soapAction.replace("\"", "").replaceAll(".*#", "");
                String out = control(action, body);
                if (out == null) {
                    log(action + " (unknown action)");
                    // An unknown action gets a 500 with an empty body in this stub, unlike UPnP,
                    // which puts a SOAP fault with a UPnPError code in the 500 reply.
                    reply(exchange, 500, "");
                    return;
                }
                String type = path.contains("AVTransport") ? AV_TRANSPORT : RENDERING_CONTROL;
                reply(exchange, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                        + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + "Response xmlns:u=\""
                        + type + "\">" + out + "</u:" + action + "Response></s:Body></s:Envelope>");
            } else if (method.equals("POST") && path.startsWith("/apps/")) {
                // Only a POST reaches this branch, so a GET of /apps/<name> falls through to the
                // 404 below in this stub, unlike a DIAL server, which answers it with the app's
                // state.
                String app = path.substring("/apps/".length());
                boolean known = DIAL_APPS.contains(app);
                if (known) {
                    runningApp = app;
                    exchange.getResponseHeaders().set("Location", "http://" + host + ":49152/apps/" + app + "/run");
                }
                log("DIAL launch " + app + (body.isEmpty() ? "" : " " + body) + (known ? " (running)" : " (no such app)"));
                reply(exchange, known ? 201 : 404, "");
            } else {
                log(method + " " + path + " (unknown)");
                reply(exchange, 404, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Carries out one SOAP action; returns its output arguments, or null for an unknown action. */
    private String control(String action, String body) {
        switch (action) {
            case "SetAVTransportURI":
                mediaUri = value(body, "CurrentURI");
                mediaMetadata = value(body, "CurrentURIMetaData");
                transportState = "STOPPED";
                log("SetAVTransportURI " + mediaUri + " title " + value(unescape(mediaMetadata == null ? "" : mediaMetadata), "dc:title"));
                return "";
            case "Play":
                transportState = mediaUri == null ? "NO_MEDIA_PRESENT" : "PLAYING";
                log("Play (" + transportState + " " + mediaUri + ")");
                return "";
            case "Stop":
                transportState = "STOPPED";
                log("Stop");
                return "";
            case "GetTransportInfo":
                log("GetTransportInfo (" + transportState + ")");
                return "<CurrentTransportState>" + transportState + "</CurrentTransportState>"
                        + "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>";
            case "GetVolume":
                log("GetVolume (" + volume + ")");
                return "<CurrentVolume>" + volume + "</CurrentVolume>";
            case "SetVolume":
                volume = Integer.parseInt(value(body, "DesiredVolume"));
                log("SetVolume " + volume);
                return "";
            case "GetMute":
                log("GetMute (" + muted + ")");
                return "<CurrentMute>" + (muted ? 1 : 0) + "</CurrentMute>";
            case "SetMute":
                String mute = value(body, "DesiredMute");
                muted = "1".equals(mute) || "true".equalsIgnoreCase(mute);
                log("SetMute " + muted);
                return "";
            default:
                return null;
        }
    }

    /**
     * The description points SCPDURL at /AVTransport.xml and /RenderingControl.xml and eventSubURL
     * at /upnp/event/..., but handle answers 404 to both in this stub, unlike a UPnP renderer,
     * which serves its service descriptions and accepts event subscriptions.
     */
    private static String service(String type, String id) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>urn:upnp-org:serviceId:" + id + "</serviceId>"
                + "<SCPDURL>/" + id + ".xml</SCPDURL><controlURL>/upnp/control/" + id + "1</controlURL>"
                + "<eventSubURL>/upnp/event/" + id + "1</eventSubURL></service>";
    }

    private static String value(String xml, String tag) {
        Matcher matcher = Pattern.compile("<" + tag + "[^>]*>(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return matcher.find() ? unescape(matcher.group(1)) : null;
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    private void log(String line) {
        received.add(line);
        System.out.println("[" + name + "] " + line);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws java.io.IOException {
        Http.reply(exchange, code, "text/xml; charset=\"utf-8\"", body);
    }
}
