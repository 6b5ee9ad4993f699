package com.amazon_adb;

import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dadb.AdbConnection;
import dadb.AdbKeyPair;
import dadb.AdbStream;

/**
 * The link to an Amazon Fire TV: ADB over TCP (port 5555) through the dadb library. The app's own
 * RSA key pair is kept in its files dir (adbkey, adbkey.pub); until the user allows that key on
 * the TV, the TV holds the connection at its "allow USB debugging?" prompt. Every call runs a
 * shell command on the TV, one at a time on a background thread; callbacks come back on the
 * handler given to the constructor.
 */
public class AdbUtils {

    private static final String TAG = "AdbUtils";
    private static final int PORT = 5555;
    private static final int CONNECT_TIMEOUT = 5000;

    public interface AdbConnectionCallback {
        void onConnected();
    }

    public interface AdbCallback {
        void onSuccess(String output);

        void onFail(String error);
    }

    private final Context context;
    private final Handler handler;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile Socket socket;
    private volatile AdbConnection connection;
    private volatile boolean probing;

    public AdbUtils(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Opens the ADB link on its own thread. onConnected comes once the TV has accepted the key:
     * at once for a known key, else after the user taps Allow on the TV. A previous link is
     * closed first.
     */
    public void connect(String name, String ip, AdbConnectionCallback callback) {
        disconnect();
        final Socket s = new Socket();
        socket = s;
        new Thread(() -> {
            try {
                s.connect(new InetSocketAddress(ip, PORT), CONNECT_TIMEOUT);
                AdbConnection c = AdbConnection.Companion.connect(s, keyPair(context));
                if (socket != s) {
                    c.close();
                    return;
                }
                connection = c;
                Log.i(TAG, "connected: " + name + " " + ip);
                handler.post(callback::onConnected);
            } catch (Exception e) {
                Log.i(TAG, "connect " + name + " " + ip + ": " + e);
                close(s);
            }
        }, "adb-connect").start();
    }

    /**
     * Succeeds with the TV's model once the TV has accepted the key; fails while it still asks.
     */
    public void checkConfirm(AdbCallback callback) {
        run("getprop ro.product.model", callback);
    }

    /**
     * The installed packages, as "package:name" lines.
     */
    public void getApps(AdbCallback callback) {
        run("pm list packages", callback);
    }

    /**
     * An Android key code (KeyEvent.KEYCODE_*) pressed on the TV.
     */
    public void sendKey(int keyCode) {
        run("input keyevent " + keyCode, null);
    }

    public void openApp(String packageName) {
        run("monkey -p " + quote(packageName) + " -c android.intent.category.LAUNCHER 1", null);
    }

    /**
     * Opens the app's page in the Amazon Appstore; the link is the app's ASIN.
     */
    public void marketApp(String appLink) {
        run("am start -a android.intent.action.VIEW -d " + quote("amzn://apps/android?asin=" + appLink), null);
    }

    public void playMedia(String url, String mimeType) {
        run("am start -a android.intent.action.VIEW -d " + quote(url) + " -t " + quote(mimeType), null);
    }

    /**
     * Whether the link is up. Each call also checks the link in the background, so a TV that has
     * gone away reads as not connected on a later call.
     */
    public boolean isConnected() {
        if (connection != null && !probing) {
            probing = true;
            executor.execute(() -> {
                try {
                    shell("echo");
                } catch (Exception e) {
                    Log.i(TAG, "link lost: " + e);
                } finally {
                    probing = false;
                }
            });
        }
        return connection != null;
    }

    public void disconnect() {
        Socket s = socket;
        socket = null;
        connection = null;
        close(s);
    }

    public void destroy() {
        disconnect();
        executor.shutdownNow();
    }

    /**
     * The fingerprint of the app's public key, as the TV shows it when it asks to allow the app:
     * the MD5 of the key, in upper-case hex pairs joined by ':'. Makes the key pair if there is
     * none yet.
     */
    public static String getPublicKey(Context context) {
        try {
            keyPair(context);
            String text = new String(Files.readAllBytes(new File(context.getFilesDir(), "adbkey.pub").toPath()), StandardCharsets.UTF_8);
            byte[] md5 = MessageDigest.getInstance("MD5").digest(Base64.decode(text.trim().split("\\s+")[0], Base64.DEFAULT));
            StringBuilder sb = new StringBuilder();
            for (byte b : md5) {
                if (sb.length() > 0) sb.append(':');
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            Log.e(TAG, "getPublicKey", e);
            return "";
        }
    }

    private static synchronized AdbKeyPair keyPair(Context context) {
        File privateKey = new File(context.getFilesDir(), "adbkey");
        File publicKey = new File(context.getFilesDir(), "adbkey.pub");
        if (!privateKey.exists() || !publicKey.exists()) {
            AdbKeyPair.generate(privateKey, publicKey);
        }
        return AdbKeyPair.read(privateKey, publicKey);
    }

    private void run(String command, AdbCallback callback) {
        try {
            executor.execute(() -> {
                try {
                    String output = shell(command);
                    if (callback != null) handler.post(() -> callback.onSuccess(output));
                } catch (Exception e) {
                    Log.i(TAG, command + ": " + e);
                    if (callback != null) handler.post(() -> callback.onFail(String.valueOf(e.getMessage())));
                }
            });
        } catch (Exception e) {
            Log.i(TAG, command + ": " + e);
        }
    }

    /**
     * Runs one command through the TV's shell service and returns what it printed. A failed link
     * is dropped, so isConnected reads false.
     */
    private String shell(String command) throws Exception {
        AdbConnection c = connection;
        if (c == null) {
            throw new IOException("not connected");
        }
        try (AdbStream stream = c.open("shell:" + command)) {
            String output = stream.getSource().readUtf8();
            Log.i(TAG, command + " -> " + output.trim());
            return output;
        } catch (IOException e) {
            if (connection == c) {
                disconnect();
            }
            throw e;
        }
    }

    private static String quote(String s) {
        return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
    }

    private static void close(Socket s) {
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }
}
