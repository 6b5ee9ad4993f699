/*
 * Stand-in Android TV (a device that can't be had here) on 127.0.0.30, speaking the app's Android TV
 * protocols as the app speaks them:
 *   6467  TLS pairing: polo messages, v2 (one length byte) or, when started as a v1 TV, v1 (4-byte
 *         length, type and payload); shows a PIN (printed, pin()), checks the secret computed from it
 *         and remembers the client certificate as paired. A v2 TV hangs up on a v1 request.
 *   6466  TLS remote channel for paired clients only: v2 hello / configure / set_active, key
 *         injections and app links; v1 packets of PacketConstants (configure, key event, intent).
 *   8008  HTTP /ssdp/device-desc.xml, the device description ApiAndroidTv probes, announced as a
 *         DIAL device through the SSDP stand-in.
 * It prints every request, key and app launch ("AndroidTV: key 19 down") and keeps them (received()).
 */
package standin.androidtv;

import com.brimevo.PacketConstants;
import com.sun.net.httpserver.HttpServer;

import standin.Http;
import standin.Ssdp;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class AndroidTv {

    public static final String ADDRESS = "127.0.0.30";
    public static final int PORT_PAIRING = 6467;
    public static final int PORT_REMOTE = 6466;
    public static final int PORT_HTTP = 8008;
    private static final String DIAL = "urn:dial-multiscreen-org:service:dial:1";
    private static final String USN = "uuid:standin-androidtv::" + DIAL;

    private static final int STATUS_OK = 200;
    private static final int STATUS_BAD_SECRET = 402;
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final String[] KEY_DIRECTIONS = {"?", "down", "up", "short"};

    private static X509Certificate certificate;
    private static SSLContext sslContext;
    /**
     * Pairings live only in this in-memory set, and createIdentity makes the TV's key and
     * certificate anew in each JVM, so both are lost when the JVM ends, unlike a real TV, which
     * keeps its identity and its paired devices.
     */
    private static final Set<Certificate> pairedClients = Collections.synchronizedSet(new HashSet<>());
    private static final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private static final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<>());
    private static final List<Thread> acceptThreads = new ArrayList<>();
    private static int version;
    private static volatile String pin;
    private static ServerSocket pairingServer;
    private static ServerSocket remoteServer;
    private static HttpServer httpServer;

    private AndroidTv() {
    }

    /** A TV of today: pairs and remotes over v2 only. */
    public static void start() throws Exception {
        start(2);
    }

    /** protocolVersion 1: a TV of the first generation, pairing and remote over v1. */
    public static synchronized void start(int protocolVersion) throws Exception {
        stop();
        version = protocolVersion;
        received.clear();
        pin = null;
        if (sslContext == null) {
            createIdentity();
        }
        InetAddress address = InetAddress.getByName(ADDRESS);
        pairingServer = listen(address, PORT_PAIRING, AndroidTv::servePairing);
        remoteServer = listen(address, PORT_REMOTE, AndroidTv::serveRemote);
        httpServer = HttpServer.create(new InetSocketAddress(address, PORT_HTTP), 0);
        // The answer to this DIAL device description carries no Application-URL header in this
        // stub, unlike a DIAL server, which sends that header with its device description.
        httpServer.createContext("/ssdp/device-desc.xml", exchange -> {
            print("GET " + exchange.getRequestURI());
            byte[] body = ("<?xml version=\"1.0\"?>\n<root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                    + "<specVersion><major>1</major><minor>0</minor></specVersion><device>"
                    + "<deviceType>urn:dial-multiscreen-org:device:dial:1</deviceType>"
                    + "<friendlyName>Stand-in Android TV</friendlyName><manufacturer>Stand-in</manufacturer>"
                    + "<modelName>Android TV</modelName><UDN>uuid:standin-androidtv</UDN></device></root>")
                    .getBytes(StandardCharsets.UTF_8);
            Http.reply(exchange, 200, "text/xml", body);
        });
        httpServer.start();
        Ssdp.register(DIAL, USN, "http://" + ADDRESS + ":" + PORT_HTTP + "/ssdp/device-desc.xml");
        print("on " + ADDRESS + ", protocol v" + version);
    }

    public static synchronized void stop() {
        Ssdp.unregister(USN);
        for (ServerSocket server : new ServerSocket[]{pairingServer, remoteServer}) {
            closeQuietly(server);
        }
        // the port is free only once the thread blocked in accept() has left it
        for (Thread thread : acceptThreads) {
            try {
                thread.join(2000);
            } catch (InterruptedException ignored) {
            }
        }
        acceptThreads.clear();
        synchronized (sockets) {
            for (Socket socket : sockets) {
                closeQuietly(socket);
            }
            sockets.clear();
        }
        if (httpServer != null) {
            httpServer.stop(0);
        }
        pairingServer = remoteServer = null;
        httpServer = null;
    }

    /** The PIN the TV shows now, or null. */
    public static String pin() {
        return pin;
    }

    /** What it has printed since start, without its name. */
    public static List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private static void print(String line) {
        received.add(line);
        System.out.println("AndroidTV: " + line);
    }

    private interface Connection {
        void serve(SSLSocket socket) throws Exception;
    }

    private static ServerSocket listen(InetAddress address, int port, Connection connection) throws IOException {
        SSLServerSocket server = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        server.setNeedClientAuth(true);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    SSLSocket socket = (SSLSocket) server.accept();
                    sockets.add(socket);
                    Thread thread = new Thread(() -> {
                        try {
                            connection.serve(socket);
                        } catch (Exception e) {
                            // the other end went away
                        } finally {
                            closeQuietly(socket);
                            sockets.remove(socket);
                        }
                    }, "standin-androidtv-" + port);
                    thread.setDaemon(true);
                    thread.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "standin-androidtv-accept-" + port);
        accept.setDaemon(true);
        accept.start();
        acceptThreads.add(accept);
        return server;
    }

    // ---- pairing (6467) ----

    private static void servePairing(SSLSocket socket) throws Exception {
        Certificate client = socket.getSession().getPeerCertificates()[0];
        PushbackInputStream in = new PushbackInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        int first = in.read();
        in.unread(first);
        // a v1 message starts with its 4-byte length, whose first byte is 0; a v2 one with its length
        int spoken = first == 0 ? 1 : 2;
        if (spoken != version) {
            readMessage(in, spoken);
            print("refuses a v" + spoken + " pairing request");
            return;
        }
        byte[] alpha = null;
        while (true) {
            Map<Integer, Object> outer = parse(readMessage(in, version));
            int type;
            byte[] payload;
            if (version == 1) {
                type = (int) (long) (Long) outer.get(3);
                payload = (byte[]) outer.get(4);
            } else {
                type = Collections.max(outer.keySet());
                payload = (byte[]) outer.get(type);
            }
            Map<Integer, Object> message = parse(payload);
            switch (type) {
                case 10:
                    print("pairing request from " + string(message.get(2)) + " (" + string(message.get(1)) + ")");
                    reply(out, STATUS_OK, 11, new byte[0]);
                    break;
                case 20:
                    // output encoding hexadecimal of 6 symbols, preferred role input
                    reply(out, STATUS_OK, 20, concat(bytesField(2, concat(varintField(1, 3), varintField(2, 6))),
                            varintField(3, 1)));
                    break;
                case 30:
                    byte[] nonce = new byte[2];
                    new SecureRandom().nextBytes(nonce);
                    alpha = alpha((RSAPublicKey) client.getPublicKey(), (RSAPublicKey) certificate.getPublicKey(), nonce);
                    pin = String.format("%02X%02X%02X", alpha[0], nonce[0], nonce[1]);
                    print("PIN " + pin);
                    reply(out, STATUS_OK, 31, new byte[0]);
                    break;
                case 40:
                    byte[] secret = (byte[]) message.get(1);
                    if (alpha != null && Arrays.equals(secret, alpha)) {
                        pairedClients.add(client);
                        pin = null;
                        print("secret accepted, paired");
                        reply(out, STATUS_OK, 41, bytesField(1, secret));
                    } else {
                        print("wrong secret");
                        reply(out, STATUS_BAD_SECRET, 0, null);
                    }
                    break;
                default:
                    print("pairing message " + type + " not understood");
                    reply(out, 400, 0, null);
            }
        }
    }

    /** SHA-256 of the client's RSA modulus and exponent, the server's, and the nonce. */
    private static byte[] alpha(RSAPublicKey client, RSAPublicKey server, byte[] nonce) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        for (BigInteger number : new BigInteger[]{client.getModulus(), client.getPublicExponent(),
                server.getModulus(), server.getPublicExponent()}) {
            byte[] bytes = number.toByteArray();
            int start = 0;
            while (start < bytes.length - 1 && bytes[start] == 0) {
                start++;
            }
            digest.update(bytes, start, bytes.length - start);
        }
        digest.update(nonce);
        return digest.digest();
    }

    /** An OuterMessage; a status other than ok goes out without a message. */
    private static void reply(OutputStream out, int status, int type, byte[] payload) throws IOException {
        byte[] head = concat(varintField(1, version), varintField(2, status));
        if (status == STATUS_OK) {
            head = version == 1 ? concat(head, varintField(3, type), bytesField(4, payload))
                    : concat(head, bytesField(type, payload));
        }
        writeMessage(out, head);
    }

    // ---- remote channel (6466) ----

    private static void serveRemote(SSLSocket socket) throws Exception {
        if (!pairedClients.contains(socket.getSession().getPeerCertificates()[0])) {
            print("remote connection of an unpaired client refused");
            return;
        }
        print("remote connected (v" + version + ")");
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        if (version == 1) {
            serveRemoteV1(new DataInputStream(in), out);
            return;
        }
        // remote_configure {code 622, device_info {model, vendor, 1, "1", package, version}}
        byte[] deviceInfo = concat(bytesField(1, utf8("Stand-in TV")), bytesField(2, utf8("Stand-in")),
                varintField(3, 1), bytesField(4, utf8("1")), bytesField(5, utf8("standin.androidtv")),
                bytesField(6, utf8("1.0")));
        writeMessage(out, bytesField(1, concat(varintField(1, 622), bytesField(2, deviceInfo))));
        while (true) {
            Map<Integer, Object> message = parse(readMessage(in, 2));
            if (message.containsKey(1)) {
                print("remote configured");
                writeMessage(out, bytesField(2, new byte[0]));
            } else if (message.containsKey(10)) {
                Map<Integer, Object> key = parse((byte[]) message.get(10));
                long direction = (Long) key.get(2);
                print("key " + key.get(1) + " " + (direction < KEY_DIRECTIONS.length ? KEY_DIRECTIONS[(int) direction] : direction));
            } else if (message.containsKey(90)) {
                print("app " + string(parse((byte[]) message.get(90)).get(1)));
            }
        }
    }

    private static void serveRemoteV1(DataInputStream in, OutputStream out) throws IOException {
        byte[] header = new byte[PacketConstants.HEADER_SIZE];
        while (true) {
            in.readFully(header);
            byte[] payload = new byte[ByteBuffer.wrap(header).getShort(PacketConstants.PAYLOAD_SIZE_OFFSET) & 0xFFFF];
            in.readFully(payload);
            ByteBuffer data = ByteBuffer.wrap(payload);
            switch (header[1]) {
                case PacketConstants.MT_CONFIGURE:
                    print("remote configured " + data.getInt() + "x" + data.getInt());
                    out.write(new byte[]{PacketConstants.PACKET_VERSION, PacketConstants.MT_CONFIGURE_SUCCESS, 0, 0});
                    out.flush();
                    break;
                case PacketConstants.MT_KEYEVENT:
                    data.getLong();
                    int action = data.getInt();
                    print("key " + data.getInt() + " " + (action == 0 ? "down" : "up"));
                    break;
                case PacketConstants.MT_INTENT:
                    print("app " + new String(payload, StandardCharsets.UTF_8));
                    break;
                default:
                    print("remote packet " + header[1]);
            }
        }
    }

    // ---- framing and protobuf fields ----

    /** v1: 4-byte big-endian length; v2: varint length. */
    private static byte[] readMessage(InputStream in, int framing) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int length;
        if (framing == 1) {
            length = data.readInt();
        } else {
            length = 0;
            for (int shift = 0; ; shift += 7) {
                int b = data.readUnsignedByte();
                length |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) {
                    break;
                }
            }
        }
        byte[] message = new byte[length];
        data.readFully(message);
        return message;
    }

    private static void writeMessage(OutputStream out, byte[] message) throws IOException {
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        if (version == 1) {
            framed.write(ByteBuffer.allocate(4).putInt(message.length).array());
        } else {
            writeVarint(framed, message.length);
        }
        framed.write(message);
        out.write(framed.toByteArray());
        out.flush();
    }

    /** Field number to a Long (varint) or a byte[] (length-delimited). */
    private static Map<Integer, Object> parse(byte[] message) throws IOException {
        Map<Integer, Object> fields = new HashMap<>();
        ByteBuffer buffer = ByteBuffer.wrap(message == null ? new byte[0] : message);
        while (buffer.hasRemaining()) {
            long tag = readVarint(buffer);
            if ((tag & 7) == 0) {
                fields.put((int) (tag >>> 3), readVarint(buffer));
            } else if ((tag & 7) == 2) {
                byte[] value = new byte[(int) readVarint(buffer)];
                buffer.get(value);
                fields.put((int) (tag >>> 3), value);
            } else {
                throw new IOException("wire type " + (tag & 7));
            }
        }
        return fields;
    }

    private static long readVarint(ByteBuffer buffer) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = buffer.get();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    private static void writeVarint(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    private static byte[] varintField(int number, long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeVarint(out, (long) number << 3);
        writeVarint(out, value);
        return out.toByteArray();
    }

    private static byte[] bytesField(int number, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeVarint(out, ((long) number << 3) | 2);
        writeVarint(out, value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static String string(Object bytes) {
        return bytes == null ? "" : new String((byte[]) bytes, StandardCharsets.UTF_8);
    }

    // ---- the TV's own certificate ----

    private static void createIdentity() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Stand-in Android TV");
        long now = System.currentTimeMillis();
        certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 3650 * 86400000L), name,
                keyPair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("tv", keyPair.getPrivate(), PASSWORD, new Certificate[]{certificate});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        // any client certificate may try to pair; the remote channel checks it against the paired ones
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), new TrustManager[]{trustAll}, new SecureRandom());
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }
}
