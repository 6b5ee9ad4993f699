/*
 * Runs a byte-level session with a device over a TCPClientConnect. connect starts the client on a
 * new thread and passes each message it receives to onMessage. onMessage answers the device's
 * first message with a reply built by parseHelloMessage and getConfig1, then answers a two-byte
 * acknowledgement with config2 and known three-byte prefixes with pong. The isFirstMessage flag
 * separates the greeting stage from the rest and decides whether a disconnect is reported as
 * onError or onDisconnected. Subclasses supply the three lifecycle callbacks, and sendKeyEvent and
 * runApp need connect to have run first so that tcpClient exists.
 */
package com.brimevo.support;

import android.os.Handler;
import android.util.Log;

import com.brimevo.KeyStoreManager;
import com.brimevo.TCPClientConnect;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public abstract class AndroidTvConnectV2 {

    private final String TAG = "AndroidTvConnectV2";
    /**
     * Only a message equal to these two bytes makes onMessage send config2.
     */
    private final byte[] config1Ok = {0x12, 0x00};
    private final byte[] config2 = {0x12, 0x03, (byte) 0x08, (byte) 0xEE, (byte) 0x04};
    /**
     * ping, ping2 and ping3 are three-byte prefixes; a later message starting with any of them is
     * answered with pong, whatever follows.
     */
    private final byte[] ping = {0x42, 0x06, 0x08};
    private final byte[] ping2 = {0x42, 0x07, 0x08};
    private final byte[] ping3 = {0x42, 0x08, 0x08};
    public final static byte[] pong = {0x4a, 0x02, 0x08, 0x19};

    /**
     * Receives onConnected, which is posted 400 ms after the hello reply is sent.
     */
    private final Handler handler;

    /**
     * Null until connect runs; isConnected and disconnect guard against null, while sendKeyEvent
     * and runApp require connect first.
     */
    private TCPClientConnect tcpClient;
    /**
     * True from connect until a hello message parses; while it is true, each incoming message is
     * tried as a hello and a disconnect counts as an error.
     */
    private boolean isFirstMessage;

    public AndroidTvConnectV2(Handler handler) {
        this.handler = handler;
    }

    public void connect(InetAddress ip, int port, KeyStoreManager keyStoreManager) {
        Log.i(TAG, "Connect v2 try...");
        isFirstMessage = true;
        // Each call builds a fresh client and resets isFirstMessage, so the greeting stage starts
        // over.
        tcpClient = new TCPClientConnect(ip, port, keyStoreManager) {
            @Override
            public void onConnect() {

            }

            @Override
            public void onDisconnect() {
                Log.i("TCPClientConnect", "onDisconnect");
                // A drop before any hello was parsed means setup failed, so it goes to onError
                // instead of onDisconnected.
                if (isFirstMessage) {
                    onError();
                } else {
                    onDisconnected();
                }
            }

            @Override
            public void dataReceived(byte[] data) {
                onMessage(data);
            }
        };
        // run() is started on its own thread so connect returns at once; exceptions from it are
        // only printed.
        new Thread(() -> {
            try {
                tcpClient.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    public abstract void onConnected();

    public abstract void onDisconnected();

    public abstract void onError();

    public boolean isConnected() {
        return tcpClient != null && tcpClient.isConnected();
    }

    public void disconnect() {
        if (tcpClient == null) {
            return;
        }
        tcpClient.stopClient();
    }

    /**
     * Handles one received message according to the stage held in isFirstMessage.
     */
    private void onMessage(byte[] data) {
        if (isFirstMessage) {
            Log.i(TAG, "----Config1");
            byte[] config1 = parseHelloMessage(data);
            // A hello that does not parse leaves isFirstMessage true, so the next message is tried
            // as a hello again.
            if (config1 == null) {
                Log.w(TAG, "Malformed hello message");
                return;
            }
            // onConnected is scheduled on the handler before the reply is sent and runs 400 ms
            // later whatever the device answers.
            handler.postDelayed(this::onConnected, 400);
            tcpClient.sendMessage(config1);
            isFirstMessage = false;
            return;
        }
        // Only an exact two-byte match counts; this check and the ping check below both run,
        // though config1Ok is too short to match a ping prefix.
        if (Arrays.equals(data, config1Ok)) {
            Log.i(TAG, "----Config2");
            tcpClient.sendMessage(config2);
            isFirstMessage = false;
        }

        // Shorter messages are ignored here; only the first three bytes are compared, so ping
        // messages of any length get the same pong.
        if (data.length >= 3) {
            byte[] d = new byte[]{data[0], data[1], data[2]};
            if (Arrays.equals(d, ping)) {
                tcpClient.sendMessage(pong);
            } else if (Arrays.equals(d, ping2)) {
                tcpClient.sendMessage(pong);
            } else if (Arrays.equals(d, ping3)) {
                tcpClient.sendMessage(pong);
            }
        }
    }

    /**
     * For event 24 the frames are 52 04 08 18 10 01 and 52 04 08 18 10 02. For event 300 the key
     * code becomes AC 02, since 300 = 2*128 + 44 and 44|0x80 = 0xAC. The second byte rises to 0x05
     * because it counts the bytes after it.
     */
    public void sendKeyEvent(int event) {
        // key down (0x01) followed by key up (0x02); the key code is a varint, two bytes from 128 on
        byte[] fullKeycode = event < 128 ? new byte[]{0x52, 0x04, 0x08, (byte) event, 0x10, 0x01}
                : new byte[]{0x52, 0x05, 0x08, (byte) (event | 0x80), (byte) (event >> 7), 0x10, 0x01};
        byte[] fullKeycode2 = event < 128 ? new byte[]{0x52, 0x04, 0x08, (byte) event, 0x10, 0x02}
                : new byte[]{0x52, 0x05, 0x08, (byte) (event | 0x80), (byte) (event >> 7), 0x10, 0x02};
        // Both frames go in one list through sendMessageKey, so key down and key up are handed to
        // the client together.
        ArrayList<byte[]> messages = new ArrayList<>();
        messages.add(fullKeycode);
        messages.add(fullKeycode2);
        tcpClient.sendMessageKey(messages);
    }

    /**
     * Builds the envelope, then a length byte counting the 0x0a byte, the name length byte and the
     * name, then the ASCII name. For "com.a" the command is d2 05 07 0a 05 followed by the five
     * name bytes, ten bytes in all.
     */
    public void runApp(String app) {
        byte[] envelope = {(byte) 0xd2, 0x05};
        byte[] packageName = app.getBytes(StandardCharsets.US_ASCII);
        byte[] envelopePackageLen = {(byte) (packageName.length + 2), 0x0a, (byte) packageName.length};
        byte[] command = new byte[envelope.length + envelopePackageLen.length + packageName.length];
        System.arraycopy(envelope, 0, command, 0, envelope.length);
        System.arraycopy(envelopePackageLen, 0, command, envelope.length, envelopePackageLen.length);
        System.arraycopy(packageName, 0, command, envelope.length + envelopePackageLen.length, packageName.length);
        tcpClient.sendMessage(command);
    }

    // Reads the length-prefixed string fields of the device's hello message.
    private byte[] parseHelloMessage(byte[] data) {
        // The first length byte sits at index 8, so the name occupies indexes 9 through 8+lenName.
        byte[] packageNameB = readField(data, 8);
        if (packageNameB == null) {
            return null;
        }
        int lenName = packageNameB.length;
        String packageName = new String(packageNameB, StandardCharsets.US_ASCII);

        // One byte is skipped after the name; with a three-byte name the service length is at
        // index 13.
        byte[] serviceNameB = readField(data, lenName + 10);
        if (serviceNameB == null) {
            return null;
        }
        int lenServiceName = serviceNameB.length;
        String serviceName = new String(serviceNameB, StandardCharsets.US_ASCII);

        // Three bytes are skipped after the service name; with name length 3 and service length 2
        // the service ends at index 15 and the model length is at 19.
        byte[] modelB = readField(data, lenName + 11 + lenServiceName + 3);
        if (modelB == null) {
            return null;
        }
        int lenModel = modelB.length;
        String model = new String(modelB, StandardCharsets.US_ASCII);

        // One byte is skipped after the model, so this index equals lenName + lenServiceName +
        // lenModel + 16.
        byte[] versionB = readField(data, lenName + 11 + lenServiceName + 4 + lenModel + 1);
        if (versionB == null) {
            return null;
        }
        int lenVersion = versionB.length;
        String version = new String(versionB, StandardCharsets.US_ASCII);

        // Again one byte is skipped after the version; the type length sits at lenName +
        // lenServiceName + lenModel + lenVersion + 18.
        byte[] typeB = readField(data, lenName + 11 + lenServiceName + 4 + lenModel + 2 + lenVersion + 1);
        if (typeB == null) {
            return null;
        }
        String type = new String(typeB, StandardCharsets.US_ASCII);

        // A field that fails readField returns null before this point, and onMessage then sends
        // nothing.
        return getConfig1(packageName, serviceName, model, version, type);
    }

    // Returns the bytes following the length byte at lenIndex, or null if they do not fit in data.
    private static byte[] readField(byte[] data, int lenIndex) {
        if (data == null || lenIndex < 0 || lenIndex >= data.length) {
            return null;
        }
        // The length byte is signed, so values 0x80 and up are negative and rejected; a field
        // holds at most 127 bytes, and zero gives an empty array rather than null.
        int len = data[lenIndex];
        // data.length - lenIndex - 1 is the room after the length byte; with ten bytes and
        // lenIndex 8, only a one-byte field fits.
        if (len < 0 || len > data.length - lenIndex - 1) {
            return null;
        }
        return Arrays.copyOfRange(data, lenIndex + 1, lenIndex + 1 + len);
    }

    /**
     * Builds the reply as nested length-prefixed blocks from fixed strings: each string in message
     * is a tag byte, a length byte and its bytes, while the pair 0x18 0x01 carries no length.
     */
    private byte[] getConfig1(String packageName, String serviceName, String model, String version, String type) {
        byte[] appNameB = "RemoteClient".getBytes(StandardCharsets.US_ASCII);
        byte[] vendorNameB = "ExampleVendor".getBytes(StandardCharsets.US_ASCII);
        byte[] buildB = "1".getBytes(StandardCharsets.US_ASCII);
        byte[] packageNameB = "com.example.remoteclient".getBytes(StandardCharsets.US_ASCII);
        byte[] versionB = "1.0".getBytes(StandardCharsets.US_ASCII);

        ArrayList<Byte> message = new ArrayList<>();
        message.add((byte) 0x0a);
        message.add((byte) appNameB.length);
        for (int i = 0; i < appNameB.length; i++) {
            message.add(appNameB[i]);
        }
        message.add((byte) 0x12);
        message.add((byte) vendorNameB.length);
        for (int i = 0; i < vendorNameB.length; i++) {
            message.add(vendorNameB[i]);
        }
        message.add((byte) 0x18);
        message.add((byte) 0x01);
        message.add((byte) 0x22);
        message.add((byte) buildB.length);
        for (int i = 0; i < buildB.length; i++) {
            message.add(buildB[i]);
        }
        message.add((byte) 0x2a);
        message.add((byte) packageNameB.length);
        for (int i = 0; i < packageNameB.length; i++) {
            message.add(packageNameB[i]);
        }

        message.add((byte) 0x32);
        message.add((byte) versionB.length);
        for (int i = 0; i < versionB.length; i++) {
            message.add(versionB[i]);
        }

        // With the fixed strings, message holds 65 bytes, configBody holds 70 and configMessage
        // holds 72. Each size is stored in one byte, so longer strings would wrap these lengths.
        int base = 5;
        // configBody puts a five-byte header before message, and the last header byte holds
        // message.size().
        byte[] configBody = new byte[base + message.size()];
        configBody[0] = (byte) 0x08;
        configBody[1] = (byte) 0xEE;
        configBody[2] = (byte) 0x04;
        configBody[3] = (byte) 0x12;
        configBody[4] = (byte) message.size();
        for (int i = 0; i < message.size(); i++) {
            configBody[i + 5] = message.get(i);
        }

        base = 2;
        // configMessage adds a two-byte header whose second byte is the length of configBody.
        byte[] configMessage = new byte[base + configBody.length];
        configMessage[0] = 0x0A;
        configMessage[1] = (byte) configBody.length;
        for (int i = 0; i < configBody.length; i++) {
            configMessage[i + 2] = configBody[i];
        }

        return configMessage;
    }
}
