package standin.hisense;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslProvider;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.awt.image.BufferedImage;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

import standin.Http;
import standin.Ssdp;

/**
 * Stand-in Hisense VIDAA TV (not a real TV): the MQTT broker a VIDAA TV runs, from moquette, on
 * 127.0.0.50:36669 with TLS (a self-signed certificate, as the TVs have) and the VIDAA service
 * login, plus the TV's side of the remote protocol. A client it doesn't know gets a code, shown
 * (printed) here, and is known once it sends the code back. Keys, the app list and app launches
 * are answered from the TV's own state for known clients only. Each command is printed, prefixed
 * "Hisense:". Discovery finds it as a DLNA media renderer made by Hisense: it registers with the
 * SSDP stand-in and serves its device description on port 49152.
 */
public final class HisenseTv {
    public static final String HOST = "127.0.0.50";
    public static final int PORT = 36669;
    private static final String USER = "hisenseservice";
    private static final String PASSWORD = "multimqttservice";
    private static final int PORT_DESCRIPTION = 49152;
    private static final String MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String UDN = "uuid:standin-hisense-vidaa";
    private static final String DESCRIPTION = "<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
            + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
            + "<deviceType>" + MEDIA_RENDERER + "</deviceType><friendlyName>Hisense VIDAA TV</friendlyName>"
            + "<manufacturer>Hisense</manufacturer><modelName>VIDAA stand-in</modelName>"
            + "<UDN>" + UDN + "</UDN></device></root>";


    // The installed apps: id, name, launch url, icon colour.
    private static final String[][] APPS = {
            {"1", "Netflix", "netflix", "E50914"},
            {"2", "YouTube", "youtube", "FF0000"},
            {"3", "Prime Video", "amazon", "00A8E1"},
            {"4", "VIDAA Free", "vidaafree", "2E7D32"},
    };

    private static Server server;
    private static HttpServer description;
    private static final Set<String> paired = Collections.synchronizedSet(new HashSet<>());
    private static volatile String code;
    private static volatile String lastKey;
    private static volatile String currentApp;
    private static boolean power;
    private static int volume;

    private HisenseTv() {
    }

    /**
     * Starts the TV as if new: on, no paired clients, live TV in front.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        paired.clear();
        code = null;
        lastKey = null;
        currentApp = null;
        power = true;
        volume = 10;
        Properties properties = new Properties();
        properties.setProperty("host", HOST);
        properties.setProperty("port", "disabled");
        properties.setProperty("ssl_port", String.valueOf(PORT));
        properties.setProperty("allow_anonymous", "false");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        server = new Server();
        server.startServer(new MemoryConfig(properties), Collections.singletonList(new Tv()),
                () -> {
                    try {
                        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                        generator.initialize(256);
                        KeyPair keyPair = generator.generateKeyPair();
                        // the TV's self-signed certificate, made at start
                        X500Name name = new X500Name("CN=Hisense VIDAA stand-in");
                        long now = System.currentTimeMillis();
                        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
                                        new Date(now + 3650 * 86400000L), name, keyPair.getPublic())
                                        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())));
                        return SslContextBuilder.forServer(keyPair.getPrivate(), certificate)
                                .sslProvider(SslProvider.JDK).build();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                },
                (clientId, username, password) -> USER.equals(username) && password != null
                        && PASSWORD.equals(new String(password, StandardCharsets.UTF_8)),
                null);
        description = HttpServer.create(new InetSocketAddress(HOST, PORT_DESCRIPTION), 0);
        description.createContext("/description.xml", exchange -> {
            System.out.println("Hisense: GET " + exchange.getRequestURI());
            Http.reply(exchange, 200, "text/xml", DESCRIPTION);
        });
        description.start();
        Ssdp.register(MEDIA_RENDERER, UDN + "::" + MEDIA_RENDERER, "http://" + HOST + ":" + PORT_DESCRIPTION + "/description.xml");
        System.out.println("Hisense: VIDAA TV on " + HOST + ":" + PORT);
    }

    public static synchronized void stop() {
        if (server != null) {
            Ssdp.unregister(UDN + "::" + MEDIA_RENDERER);
            description.stop(0);
            server.stopServer();
            server = null;
        }
    }

    /** The code the TV shows now, null when it shows none. */
    public static String code() {
        return code;
    }

    public static String lastKey() {
        return lastKey;
    }

    /** Name of the app in front, null for live TV. */
    public static String currentApp() {
        return currentApp;
    }

    private static void publish(String topic, String payload) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build(), "HisenseTV");
    }

    private static void state() {
        JsonObject state = new JsonObject();
        if (code != null) {
            state.addProperty("statetype", "authentication");
        } else if (currentApp != null) {
            state.addProperty("statetype", "app");
            state.addProperty("name", currentApp);
        } else {
            state.addProperty("statetype", "livetv");
        }
        publish("/remoteapp/mobile/broadcast/ui_service/state", state.toString());
    }

    private static String icon(String rgb) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, Integer.parseInt(rgb, 16));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /**
     * The TV's side: reads what clients publish to /remoteapp/tv/(service)/(client id)/actions/(action).
     */
    private static final class Tv extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "HisenseTV";
        }

        @Override
        public Class<?>[] getInterceptedMessageTypes() {
            return new Class<?>[]{InterceptPublishMessage.class};
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            System.out.println("Hisense: broker error " + error);
        }

        @Override
        public void onPublish(InterceptPublishMessage message) {
            String[] topic = message.getTopicName().split("/");
            if (topic.length != 7 || !"tv".equals(topic[2]) || !"actions".equals(topic[5])) {
                return;
            }
            String client = topic[4];
            String action = topic[6];
            String payload = message.getPayload().toString(StandardCharsets.UTF_8);
            try {
                command(client, action, payload);
            } catch (Exception e) {
                System.out.println("Hisense: " + action + " from " + client + " failed: " + e);
            }
        }

        private void command(String client, String action, String payload) throws IOException {
            switch (action) {
                case "vidaa_app_connect":
                    if (!paired.contains(client)) {
                        code = String.format("%04d", new Random().nextInt(10000));
                        System.out.println("Hisense: " + client + " connects, code " + code + " shown");
                    } else {
                        System.out.println("Hisense: " + client + " connects, paired already");
                    }
                    state();
                    return;
                case "authenticationcode": {
                    String sent = JsonParser.parseString(payload).getAsJsonObject().get("authNum").getAsString();
                    boolean ok = code != null && code.equals(sent);
                    code = null;
                    if (ok) {
                        paired.add(client);
                    }
                    System.out.println("Hisense: " + client + " sends code " + sent + (ok ? ", paired" : ", wrong"));
                    publish("/remoteapp/mobile/" + client + "/ui_service/data/authenticationcode",
                            "{\"result\":" + (ok ? 1 : 0) + ",\"info\":\"\"}");
                    return;
                }
                case "authenticationcodeclose":
                    if (code != null) {
                        code = null;
                        System.out.println("Hisense: " + client + " closes the code");
                    }
                    return;
                case "gettvstate":
                    state();
                    return;
                default:
                    break;
            }
            if (!paired.contains(client)) {
                System.out.println("Hisense: " + action + " from unpaired " + client + " refused");
                return;
            }
            switch (action) {
                case "sendkey":
                    key(payload);
                    break;
                case "applist": {
                    JsonArray apps = new JsonArray();
                    for (String[] app : APPS) {
                        JsonObject item = new JsonObject();
                        item.addProperty("appId", app[0]);
                        item.addProperty("name", app[1]);
                        item.addProperty("url", app[2]);
                        item.addProperty("icon", icon(app[3]));
                        apps.add(item);
                    }
                    System.out.println("Hisense: app list to " + client + " (" + APPS.length + " apps)");
                    publish("/remoteapp/mobile/" + client + "/ui_service/data/applist", new Gson().toJson(apps));
                    break;
                }
                case "launchapp": {
                    String appId = JsonParser.parseString(payload).getAsJsonObject().get("appId").getAsString();
                    for (String[] app : APPS) {
                        if (app[0].equals(appId)) {
                            currentApp = app[1];
                            System.out.println("Hisense: launch " + app[1] + " (" + app[2] + ")");
                            state();
                            return;
                        }
                    }
                    System.out.println("Hisense: launch of unknown app " + appId);
                    break;
                }
                default:
                    System.out.println("Hisense: " + action + " " + payload + " (not handled)");
                    break;
            }
        }

        private void key(String key) {
            lastKey = key;
            switch (key) {
                case "KEY_POWER":
                    power = !power;
                    break;
                case "KEY_VOLUMEUP":
                    volume = Math.min(100, volume + 1);
                    break;
                case "KEY_VOLUMEDOWN":
                    volume = Math.max(0, volume - 1);
                    break;
                case "KEY_HOME":
                case "KEY_EXIT":
                    currentApp = null;
                    break;
                default:
                    break;
            }
            System.out.println("Hisense: key " + key + " (power " + (power ? "on" : "off") + ", volume " + volume
                    + ", " + (currentApp == null ? "live TV" : currentApp) + ")");
        }
    }
}
