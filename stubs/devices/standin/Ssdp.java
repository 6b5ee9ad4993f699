// Stand-in (test and start-command side): the SSDP responder of the stand-in TVs. It listens on
// 127.0.0.1:1900 (UDP) and answers each M-SEARCH with one unicast reply per registered service
// whose search target matches (or all of them for ssdp:all). Each stand-in TV registers its
// services here; the app's discovery is pointed at it by connectsdk.ssdp.address.
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Ssdp {
    private static final List<String[]> services = new CopyOnWriteArrayList<>();
    private static DatagramSocket socket;

    private Ssdp() {
    }

    /** Starts the responder on 127.0.0.1:1900, unless it runs already. */
    public static void start() {
        start("127.0.0.1", 1900);
    }

    public static synchronized void start(String host, int port) {
        if (socket != null) {
            return;
        }
        try {
            final DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(host), port));
            socket = s;
            Thread thread = new Thread(() -> serve(s), "ssdp-standin");
            thread.setDaemon(true);
            thread.start();
            System.out.println("[ssdp] listening on " + host + ":" + port);
        } catch (Exception e) {
            throw new IllegalStateException("SSDP stand-in cannot bind " + host + ":" + port, e);
        }
    }

    /** Stops the responder and forgets every registered service. */
    public static synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        services.clear();
    }

    /** Registers one service; starts the responder when it is not running. */
    public static void register(String st, String usn, String location) {
        start();
        services.add(new String[]{st, usn, location});
    }

    /** Removes every service registered under this USN. */
    public static void unregister(String usn) {
        services.removeIf(service -> service[1].equals(usn));
    }

    private static void serve(DatagramSocket s) {
        byte[] buffer = new byte[2048];
        while (!s.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                s.receive(packet);
                String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                if (!message.startsWith("M-SEARCH")) {
                    continue;
                }
                String st = header(message, "ST");
                int answers = 0;
                for (String[] service : services) {
                    if ("ssdp:all".equals(st) || service[0].equals(st)) {
                        String reply = "HTTP/1.1 200 OK\r\n"
                                + "CACHE-CONTROL: max-age=1800\r\n"
                                + "EXT:\r\n"
                                + "LOCATION: " + service[2] + "\r\n"
                                + "SERVER: Linux/5 UPnP/1.0 standin/1.0\r\n"
                                + "ST: " + service[0] + "\r\n"
                                + "USN: " + service[1] + "\r\n\r\n";
                        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                        s.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                        answers++;
                    }
                }
                System.out.println("[ssdp] M-SEARCH ST: " + st + " from " + packet.getSocketAddress() + " -> " + answers + " answer(s)");
            } catch (Exception e) {
                if (!s.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
