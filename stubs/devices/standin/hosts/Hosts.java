package standin.hosts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import standin.Http;

/**
 * Stand-in for the *.example hosts the app fetches from (HTTPS on 127.0.0.60:443; the host names
 * resolve there through the JVM's jdk.net.hosts.file, see stubs/devices/standin/hosts/hosts):
 * appcatalog.example (the Samsung, Android TV, Fire TV and LG app catalogues, from catalog.json
 * beside this file), app-icons.example and icons.example (a plain placeholder icon for any path),
 * channels.pairhub.example (channel icons found by name among the channels of catalog.json) and
 * remote.pairhub.example (the H/J pairing helper, see PairingHelper). start() makes a self-signed certificate for these names
 * and a trust store holding it, which it sets as the JVM's javax.net.ssl.trustStore.
 * Prints each request it receives, prefixed "hosts:".
 */
public class Hosts {
    public static final String ADDRESS = "127.0.0.60";
    private static final String[] NAMES = {"appcatalog.example", "app-icons.example", "icons.example",
            "channels.pairhub.example", "remote.pairhub.example"};
    private static final String PASSWORD = "standin";

    private static HttpsServer server;
    private static SSLContext sslContext;
    private static final PairingHelper pairingHelper = new PairingHelper();
    private static JsonObject catalog;
    private static byte[] icon;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        catalog = JsonParser.parseReader(new InputStreamReader(resource("catalog.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        icon = resource("icon.png").readAllBytes();
        server = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", Hosts::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    /**
     * The TLS context of the stand-in servers. The first call makes the key pair and certificate
     * (keytool, for the host names above and the stand-in TVs' addresses) and points the JVM's
     * trust store at a store holding that certificate.
     */
    public static synchronized SSLContext sslContext() throws Exception {
        if (sslContext != null) return sslContext;
        File dir = Files.createTempDirectory("standin-tls").toFile();
        File keys = new File(dir, "standin.p12");
        File trust = new File(dir, "truststore.p12");
        dir.deleteOnExit();
        keys.deleteOnExit();
        trust.deleteOnExit();
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.20,ip:127.0.0.21,ip:127.0.0.22");
        for (String name : NAMES) san.append(",dns:").append(name);
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=" + NAMES[0], "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("standin", keyStore.getCertificate("standin"));
        try (OutputStream out = new FileOutputStream(trust)) {
            trustStore.store(out, PASSWORD.toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        // This SSLContext wraps the custom SPI directly and is given a null provider. So
        // getProvider() on it returns null, unlike a context obtained from SSLContext.getInstance.
        sslContext = new SSLContext(new CurrentProvider(keyManagers.getKeyManagers()), null, "TLS") {
        };
        return sslContext;
    }

    /**
     * Robolectric installs Conscrypt as the first security provider while a test runs, and the
     * JDK's own TLS can't start beside it: each connection takes Conscrypt's TLS when it is
     * installed, else the JDK's.
     */
    private static class CurrentProvider extends SSLContextSpi {
        private final KeyManager[] keyManagers;
        private final Map<Provider, SSLContext> contexts = new IdentityHashMap<>();

        CurrentProvider(KeyManager[] keyManagers) {
            this.keyManagers = keyManagers;
        }

        private synchronized SSLContext current() {
            Provider provider = Security.getProvider("Conscrypt");
            if (provider == null) provider = Security.getProvider("SunJSSE");
            try {
                SSLContext context = contexts.get(provider);
                if (context == null) {
                    context = SSLContext.getInstance("TLS", provider);
                    context.init(keyManagers, null, null);
                    contexts.put(provider, context);
                }
                return context;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Calling init on this context does nothing, unlike a JDK SSLContext, whose init installs
         * the key and trust managers it is given. The key managers are fixed when CurrentProvider
         * is built, and each context made per provider is initialised with null trust managers, so
         * the default trust managers apply.
         */
        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) {
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return current().getSocketFactory();
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return current().getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return current().createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return current().createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return current().getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return current().getClientSessionContext();
        }
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = Hosts.class.getResourceAsStream(name);
        if (in == null) throw new IOException("missing " + name);
        return in;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("hosts: " + exchange.getRequestMethod() + " " + host + path
                    + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));

            if (path.endsWith(".png") || host.equals("app-icons.example") || host.equals("icons.example")) {
                Http.reply(exchange, 200, "image/png", icon);
            } else if (host.equals("appcatalog.example") && catalog.has(path.substring(1))) {
                JsonObject apps = new JsonObject();
                apps.add("data", catalog.get(path.substring(1)));
                Http.reply(exchange, 200, "application/json", apps.toString());
            } else if (host.equals("channels.pairhub.example") && path.length() > 1) {
                Http.reply(exchange, 200, "application/json", channelIcons(path.substring(1)).toString());
            } else if (host.equals("remote.pairhub.example") && path.equals("/pairing")) {
                PairingHelper.Reply reply = pairingHelper.answer(parameter(query, "pairingId"), parameter(query, "resource"), body);
                Http.reply(exchange, reply.code, "application/json", reply.body);
            } else {
                Http.reply(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Http.reply(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    /**
     * The channels whose name equals the title (ignoring case and spaces) are the match list;
     * those sharing a word of three letters or more with it are the broad list.
     */
    private static JsonObject channelIcons(String title) {
        String wanted = normal(title);
        JsonArray match = new JsonArray();
        JsonArray broad = new JsonArray();
        for (JsonElement element : catalog.getAsJsonArray("channels")) {
            String channel = element.getAsString();
            String url = "https://channels.pairhub.example/icons/" + normal(channel) + ".png";
            if (normal(channel).equals(wanted)) {
                match.add(url);
                continue;
            }
            for (String word : title.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (word.length() >= 3 && channel.toLowerCase(Locale.ROOT).contains(word)) {
                    broad.add(url);
                    break;
                }
            }
        }
        JsonObject icons = new JsonObject();
        icons.add("match", match);
        icons.add("broad", broad);
        JsonObject result = new JsonObject();
        result.add("icons", icons);
        return result;
    }

    private static String normal(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    private static String parameter(String query, String name) throws IOException {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        }
        return null;
    }
}
