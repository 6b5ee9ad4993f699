package standin.samsung;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The pre-2014 stand-in TV's remote on TCP 55000. Each frame is a type, the sender's app string
 * and a payload, both with a two-byte little-endian length. It allows every access request
 * (payload 0x64 ...: the remote's ip, id and name, Base64) with the reply 0x64 0x00 0x01 0x00,
 * and prints the keys (payload 0x00 0x00 0x00 + key, Base64) and texts (frame type 0x01) it gets.
 */
class OldRemote extends Thread {
    private final SamsungTv tv;
    private final ServerSocket server;

    OldRemote(SamsungTv tv) throws IOException {
        this.tv = tv;
        server = new ServerSocket(55000, 5, InetAddress.getByName(tv.address));
        setDaemon(true);
        start();
    }

    void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread client = new Thread(() -> serve(socket));
                client.setDaemon(true);
                client.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            int type;
            while ((type = in.read()) != -1) {
                read(in);
                char[] payload = read(in);
                if (type == 0x01) {
                    tv.print("text " + string(payload, 2));
                } else if (payload.length > 0 && payload[0] == 0x64) {
                    int at = 2;
                    String ip = string(payload, at);
                    at += 2 + length(payload, at);
                    String id = string(payload, at);
                    at += 2 + length(payload, at);
                    tv.print("allows remote " + string(payload, at) + " (" + id + ", " + ip + ")");
                    String app = "iapp.samsung";
                    out.write(new byte[]{0x00, (byte) app.length(), 0x00});
                    out.write(app.getBytes(StandardCharsets.US_ASCII));
                    out.write(new byte[]{0x04, 0x00, 0x64, 0x00, 0x01, 0x00});
                    out.flush();
                } else if (payload.length > 3 && payload[0] == 0 && payload[1] == 0 && payload[2] == 0) {
                    String key = string(payload, 3);
                    // Only KEY_POWEROFF changes any state here; every other key is just printed,
                    // where a real TV acts on it.
                    if (key.equals("KEY_POWEROFF")) tv.power = false;
                    tv.print("key " + key);
                }
            }
        } catch (IOException e) {
            tv.print("connection closed: " + e.getMessage());
        }
    }

    private static char[] read(Reader in) throws IOException {
        int length = in.read() | (in.read() << 8);
        char[] chars = new char[length];
        for (int i = 0; i < length; ) {
            int n = in.read(chars, i, length - i);
            if (n < 0) throw new IOException("end of stream");
            i += n;
        }
        return chars;
    }

    private static int length(char[] payload, int at) {
        return payload[at] | (payload[at + 1] << 8);
    }

    private static String string(char[] payload, int at) {
        return new String(Base64.getDecoder().decode(new String(payload, at + 2, length(payload, at))), StandardCharsets.UTF_8);
    }
}
