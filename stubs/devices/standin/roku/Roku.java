// Stand-in (test and start-command side) for Roku devices, which can't be had here: a Roku TV on
// 127.0.0.10 and a Roku stick on 127.0.0.11, each answering the External Control Protocol on
// port 8060 (description, device-info, apps, icons, keypress, launch) and SSDP (roku:ecp). Each
// keeps its state (power, volume, mute, active app, typed digits) and prints each command.
package standin.roku;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import standin.Http;
import standin.Ssdp;

/**
 * Runs two separate instances, a TV and a stick, created once by start(). Each serves ECP from its
 * own HttpServer on port 8060 and has its own SSDP entry. Requests go through the synchronized
 * handle(), which picks a reply by method and path. Keypresses change power, volume, mute or the
 * active app through keypress(), and launches set the active app only for a known id. Unknown
 * paths get 404. Only the TV instance lists Live TV, and stop() withdraws both SSDP entries and
 * servers.
 */
public final class Roku {
    private static Roku tv;
    private static Roku stick;

    private final String name;
    private final String host;
    private final String serial;
    private final String friendlyName;
    private final boolean isTv;
    private final Map<String, String> apps = new LinkedHashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private boolean powerOn = true;
    private int volume = 20;
    private boolean muted;
    private String activeApp;

    private Roku(String name, String host, String serial, String friendlyName, boolean isTv) {
        this.name = name;
        this.host = host;
        this.serial = serial;
        this.friendlyName = friendlyName;
        this.isTv = isTv;
        apps.put("12", "Netflix");
        apps.put("837", "YouTube");
        apps.put("551012", "Apple TV");
        apps.put("13", "Prime Video");
        apps.put("2285", "Hulu");
        if (isTv) {
            apps.put("tvinput.dtv", "Live TV");
        }
    }

    /** Starts the Roku TV and the Roku stick and registers them with the SSDP stand-in. */
    public static synchronized void start() {
        if (tv == null) {
            tv = new Roku("roku-tv", "127.0.0.10", "X01000000010", "Living Room Roku TV", true);
            stick = new Roku("roku-stick", "127.0.0.11", "X02000000011", "Bedroom Roku Stick", false);
            tv.serve();
            stick.serve();
        }
    }

    public static synchronized void stop() {
        for (Roku roku : new Roku[]{tv, stick}) {
            if (roku != null) {
                Ssdp.unregister("uuid:roku:ecp:" + roku.serial);
                roku.server.stop(0);
            }
        }
        tv = null;
        stick = null;
    }

    /** The running Roku TV, or null. */
    public static Roku tv() {
        return tv;
    }

    /** The running Roku stick, or null. */
    public static Roku stick() {
        return stick;
    }

    /** Every command received, in order, as printed. */
    public List<String> received() {
        return received;
    }

    public synchronized String activeApp() {
        return activeApp;
    }

    private void serve() {
        try {
            server = HttpServer.create(new InetSocketAddress(host, 8060), 0);
        } catch (Exception e) {
            throw new IllegalStateException(name + " cannot bind " + host + ":8060", e);
        }
        server.createContext("/", this::handle);
        server.start();
        Ssdp.register("roku:ecp", "uuid:roku:ecp:" + serial, "http://" + host + ":8060/");
        System.out.println("[" + name + "] ECP on " + host + ":8060");
    }

    private synchronized void handle(HttpExchange exchange) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        try {
            if (method.equals("GET") && path.equals("/")) {
                log("describe");
                Http.reply(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
                        + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                        + "<device><deviceType>urn:roku-com:device:player:1-0</deviceType>"
                        + "<friendlyName>" + friendlyName + "</friendlyName><manufacturer>Roku</manufacturer>"
                        + "<modelName>" + model() + "</modelName><modelNumber>" + (isTv ? "7000X" : "3820X") + "</modelNumber>"
                        + "<serialNumber>" + serial + "</serialNumber><UDN>uuid:roku:ecp:" + serial + "</UDN></device></root>");
            } else if (method.equals("GET") && path.equals("/query/device-info")) {
                log("query device-info");
                Http.reply(exchange, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<device-info>\n"
                        + "<udn>roku:ecp:" + serial + "</udn>\n<serial-number>" + serial + "</serial-number>\n"
                        + "<device-id>" + serial + "</device-id>\n<vendor-name>Roku</vendor-name>\n"
                        + "<model-name>" + model() + "</model-name>\n<model-number>" + (isTv ? "7000X" : "3820X") + "</model-number>\n"
                        + "<is-tv>" + isTv + "</is-tv>\n<is-stick>" + !isTv + "</is-stick>\n"
                        + "<friendly-device-name>" + friendlyName + "</friendly-device-name>\n"
                        + "<user-device-name>" + friendlyName + "</user-device-name>\n"
                        + "<software-version>11.5.0</software-version>\n"
                        + "<power-mode>" + (powerOn ? "PowerOn" : "DisplayOff") + "</power-mode>\n"
                        + "<network-type>wifi</network-type>\n</device-info>\n");
            } else if (method.equals("GET") && path.equals("/query/apps")) {
                log("query apps");
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<apps>\n");
                for (Map.Entry<String, String> app : apps.entrySet()) {
                    xml.append("<app id=\"").append(app.getKey()).append("\" type=\"appl\" version=\"1.0.0\">")
                            .append(app.getValue()).append("</app>\n");
                }
                Http.reply(exchange, 200, "text/xml", xml.append("</apps>\n").toString());
            } else if (method.equals("GET") && path.startsWith("/query/icon/")) {
                String id = path.substring("/query/icon/".length());
                log("query icon " + id);
                if (!apps.containsKey(id)) {
                    Http.reply(exchange, 404, "text/plain", "");
                    return;
                }
                // Draws a flat 64×64 square whose hue comes from the id's hash, where a real Roku
                // returns the app's own icon artwork.
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics graphics = image.getGraphics();
                graphics.setColor(Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
                graphics.fillRect(0, 0, 64, 64);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                Http.reply(exchange, 200, "image/png", png.toByteArray());
            } else if (method.equals("POST") && path.startsWith("/keypress/")) {
                String key = path.substring("/keypress/".length());
                keypress(key);
                log("keypress " + key + " (power " + (powerOn ? "on" : "off") + ", volume " + volume + (muted ? " muted" : "") + ")");
                Http.reply(exchange, 200, "text/plain", "");
            } else if (method.equals("POST") && path.startsWith("/launch/")) {
                String id = path.substring("/launch/".length());
                boolean known = apps.containsKey(id);
                if (known) {
                    activeApp = id;
                }
                log("launch " + id + (known ? " (" + apps.get(id) + " now running)" : " (no such app)"));
                Http.reply(exchange, known ? 200 : 404, "text/plain", "");
            } else {
                log(method + " " + path + " (unknown)");
                Http.reply(exchange, 404, "text/plain", "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void keypress(String key) {
        switch (key) {
            case "PowerOff":
                powerOn = false;
                break;
            case "PowerOn":
                powerOn = true;
                break;
            case "Power":
                powerOn = !powerOn;
                break;
            case "VolumeUp":
                volume = Math.min(100, volume + 1);
                break;
            case "VolumeDown":
                volume = Math.max(0, volume - 1);
                break;
            case "VolumeMute":
                muted = !muted;
                break;
            case "Home":
                activeApp = null;
                break;
            default:
                break;
        }
    }

    private String model() {
        return isTv ? "Roku TV" : "Roku Streaming Stick 4K";
    }

    private void log(String line) {
        received.add(line);
        System.out.println("[" + name + "] " + line);
    }
}
