// Stand-in (test and start-command side) for an LG Netcast TV, which can't be had here: UDAP over
// HTTP on 127.0.0.13:8080 (description, pairing with a PIN shown here, keys, app list and
// launch), announced to the SSDP stand-in. It keeps its state and prints each command.
package standin.lg;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Http;
import standin.Ssdp;

public final class Netcast {
    private static final String HOST = "127.0.0.13";
    private static final String USN = "uuid:2b8f4a10-0013-4d3e-9c2b-000000000013";
    private static final String ST = "udap:rootservice";
    private static final Map<Integer, String> KEYS = new LinkedHashMap<>();
    private static Netcast tv;

    static {
        String[] names = {"POWER", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "UP", "DOWN", "LEFT", "RIGHT"};
        for (int i = 0; i < names.length; i++) {
            KEYS.put(i + 1, names[i]);
        }
        String[] more = {"20 OK", "21 HOME", "22 MENU", "23 BACK", "24 VOLUME_UP", "25 VOLUME_DOWN", "26 MUTE",
                "27 CHANNEL_UP", "28 CHANNEL_DOWN", "29 BLUE", "30 GREEN", "31 RED", "32 YELLOW", "33 PLAY", "34 PAUSE",
                "44 EPG", "50 PROGRAM_LIST", "402 DASH", "403 FLASHBACK", "412 EXIT"};
        for (String key : more) {
            KEYS.put(Integer.parseInt(key.split(" ")[0]), key.split(" ")[1]);
        }
    }

    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Map<String, String> apps = new LinkedHashMap<>();
    private HttpServer server;
    private String pin;
    private String pairedKey;
    private boolean session;
    private boolean powerOn = true;
    private int volume = 12;
    private boolean muted;
    private String runningApp;

    private Netcast() {
        apps.put("000000000000000000000000000000b1", "Netflix");
        apps.put("000000000000000000000000000000b2", "YouTube");
        apps.put("000000000000000000000000000000b3", "Smart World");
    }

    /** Starts the Netcast TV and registers it with the SSDP stand-in. */
    public static synchronized void start() {
        if (tv != null) {
            return;
        }
        tv = new Netcast();
        try {
            tv.server = HttpServer.create(new InetSocketAddress(HOST, 8080), 0);
        } catch (Exception e) {
            tv = null;
            throw new IllegalStateException("Netcast stand-in cannot bind " + HOST + ":8080", e);
        }
        tv.server.createContext("/", tv::handle);
        tv.server.start();
        Ssdp.register(ST, USN + "::" + ST, "http://" + HOST + ":8080/udap/api/data?target=rootservice.xml");
        System.out.println("[lg-netcast] UDAP on " + HOST + ":8080");
    }

    public static synchronized void stop() {
        if (tv != null) {
            Ssdp.unregister(USN + "::" + ST);
            tv.server.stop(0);
            tv = null;
        }
    }

    /** The running TV, or null. */
    public static Netcast tv() {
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

    private synchronized void handle(HttpExchange exchange) {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String name = value(body, "name");
            if (path.equals("/udap/api/data") && "target=rootservice.xml".equals(query)) {
                log("describe");
                reply(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><envelope><device>"
                        + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                        + "<friendlyName>LG Smart TV 42LM6200</friendlyName><manufacturer>LG Electronics</manufacturer>"
                        + "<modelName>42LM6200-UE</modelName><UDN>" + USN + "</UDN></device></envelope>");
            } else if (path.equals("/udap/api/pairing")) {
                pairing(exchange, name, value(body, "value"));
            } else if (!session) {
                log(path + " " + (name == null ? query : name) + " refused: not paired");
                reply(exchange, 401, "");
            } else if (path.equals("/udap/api/command") && "HandleKeyInput".equals(name)) {
                key(Integer.parseInt(value(body, "value")));
                reply(exchange, 200, "");
            } else if (path.equals("/udap/api/command") && "AppExecute".equals(name)) {
                String auid = value(body, "auid");
                boolean known = apps.containsKey(auid);
                if (known) {
                    runningApp = auid;
                }
                log("AppExecute " + auid + " " + value(body, "appname") + (known ? " (running)" : " (no such app)"));
                reply(exchange, known ? 200 : 404, "");
            } else if (path.equals("/udap/api/data") && query != null && query.startsWith("target=applist_get")) {
                log("applist_get");
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><envelope><dataList name=\"applist\">");
                for (Map.Entry<String, String> app : apps.entrySet()) {
                    xml.append("<data><auid>").append(app.getKey()).append("</auid><name>").append(app.getValue())
                            .append("</name><type>2</type><cpid></cpid></data>");
                }
                reply(exchange, 200, xml.append("</dataList></envelope>").toString());
            } else {
                log(path + " " + name + " (unknown)");
                reply(exchange, 404, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pairing(HttpExchange exchange, String name, String value) throws java.io.IOException {
        if ("showKey".equals(name)) {
            pin = String.format("%06d", new Random().nextInt(1000000));
            log("showKey: PIN shown on the TV: " + pin);
            reply(exchange, 200, "");
        } else if ("hello".equals(name)) {
            boolean ok = value != null && (value.equals(pin) || value.equals(pairedKey));
            if (ok) {
                pairedKey = value;
                pin = null;
                session = true;
            }
            log("hello " + value + (ok ? ": paired" : ": wrong key"));
            reply(exchange, ok ? 200 : 401, "");
        } else if ("byebye".equals(name)) {
            session = false;
            log("byebye");
            reply(exchange, 200, "");
        } else {
            log("pairing " + name + " (unknown)");
            reply(exchange, 400, "");
        }
    }

    private void key(int code) {
        String name = KEYS.getOrDefault(code, "code " + code);
        switch (name) {
            case "POWER":
                powerOn = !powerOn;
                break;
            case "VOLUME_UP":
                volume = Math.min(100, volume + 1);
                break;
            case "VOLUME_DOWN":
                volume = Math.max(0, volume - 1);
                break;
            case "MUTE":
                muted = !muted;
                break;
            case "HOME":
                runningApp = null;
                break;
            default:
                break;
        }
        log("HandleKeyInput " + code + " " + name + " (power " + (powerOn ? "on" : "off") + ", volume " + volume
                + (muted ? " muted" : "") + ", app " + runningApp + ")");
    }

    private static String value(String xml, String tag) {
        Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    private void log(String line) {
        received.add(line);
        System.out.println("[lg-netcast] " + line);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws java.io.IOException {
        Http.reply(exchange, code, "text/xml; charset=utf-8", body);
    }
}
