// Stand-in (test and start-command side): the Wake-on-LAN listener. It listens on 127.0.0.1:9
// (UDP), where networktools.wol.address points the app's magic packets, and prints the MAC of each
// magic packet (6 x 0xFF, then the MAC 16 times) and keeps them in received(). The stand-in TVs
// keep their power state to themselves, so nothing is woken.
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Wol {
    private static final List<String> received = new CopyOnWriteArrayList<>();
    private static DatagramSocket socket;

    private Wol() {
    }

    public static synchronized void start() {
        if (socket != null) {
            return;
        }
        try {
            final DatagramSocket s = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 9));
            socket = s;
            Thread thread = new Thread(() -> serve(s), "wol-standin");
            thread.setDaemon(true);
            thread.start();
            System.out.println("[wol] listening on 127.0.0.1:9");
        } catch (Exception e) {
            throw new IllegalStateException("Wake-on-LAN stand-in cannot bind 127.0.0.1:9", e);
        }
    }

    public static synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        received.clear();
    }

    /** The MAC of each magic packet received, in order ("AA:BB:CC:DD:EE:FF"). */
    public static List<String> received() {
        return received;
    }

    private static void serve(DatagramSocket s) {
        byte[] buffer = new byte[1024];
        while (!s.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                s.receive(packet);
                String mac = mac(packet.getData(), packet.getLength());
                System.out.println("[wol] " + (mac == null ? "not a magic packet (" + packet.getLength() + " bytes)" : "magic packet for " + mac));
                if (mac != null) {
                    received.add(mac);
                }
            } catch (Exception e) {
                if (!s.isClosed()) {
                    System.out.println("[wol] " + e);
                }
            }
        }
    }

    private static String mac(byte[] data, int length) {
        if (length < 102) {
            return null;
        }
        for (int i = 0; i < 6; i++) {
            if (data[i] != (byte) 0xff) {
                return null;
            }
        }
        for (int i = 12; i < 102; i++) {
            if (data[i] != data[6 + (i - 6) % 6]) {
                return null;
            }
        }
        StringBuilder mac = new StringBuilder();
        for (int i = 6; i < 12; i++) {
            mac.append(i > 6 ? ":" : "").append(String.format("%02X", data[i] & 0xff));
        }
        return mac.toString();
    }
}
