/*
 * from builds the object and starts run on a thread of its own. run loads the key store, opens and
 * handshakes the TLS socket, queues the configure packet with the phone's screen size, then blocks
 * reading packets until the socket fails or is closed. Packets from any thread go through send
 * onto the single sender executor, so writes never interleave on the stream. The volatile socket
 * and configured fields are shared by the caller, the reader and the sender. When the read loop
 * ends, the sender is shut down and onDisconnected is posted; nothing in the class reconnects, so
 * later sends are dropped.
 */
package com.brimevo.support;

import static com.brimevo.PacketConstants.HEADER_SIZE;
import static com.brimevo.PacketConstants.INPUT_MODE_VIRTUAL_REMOTE;
import static com.brimevo.PacketConstants.MT_CONFIGURE;
import static com.brimevo.PacketConstants.MT_CONFIGURE_FAILURE;
import static com.brimevo.PacketConstants.MT_CONFIGURE_SUCCESS;
import static com.brimevo.PacketConstants.MT_INTENT;
import static com.brimevo.PacketConstants.MT_KEYEVENT;
import static com.brimevo.PacketConstants.MT_PING;
import static com.brimevo.PacketConstants.MT_PONG;
import static com.brimevo.PacketConstants.PACKET_VERSION;
import static com.brimevo.PacketConstants.PAYLOAD_SIZE_OFFSET;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;

import com.brimevo.Capabilities;
import com.brimevo.KeyStoreManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * A v1 remote connection to an Android TV: TLS to the remote port with the client certificate of
 * KeyStoreManager, trusting the TVs it has paired with. Packets as PacketConstants lays them out:
 * version, message type, payload size (2 bytes), payload. The phone configures the session, the
 * TV answers success or failure; then key events and intents go to the TV, and its pings are
 * answered. Listener calls arrive on the given handler.
 */
public class Device {

    private static final String TAG = "ATV_Device";

    /**
     * Of these callbacks, this class posts only onConnecting, onConnected, onConnectFailed,
     * onConfigureSuccess, onConfigureFailure and onDisconnected.
     */
    public interface Listener {
        void onDisconnected(Device device);

        void onConnecting(Device device);

        void onConnected(Device device);

        void onCapabilities(Device device, Capabilities capabilities);

        void onConfigureSuccess(Device device);

        void onConnectFailed(Device device);

        void onConfigureFailure(Device device, int code);

        void onException(Device device, Exception e);

        void onPairingRequired(Device device);

        void onBundle(Device device, int type, Bundle bundle);

        void onCompletionInfo(Device device, CompletionInfo[] completions);

        void onDeveloperStatus(Device device, boolean enabled);

        void onBugReportStatus(Device device, int status);

        void onAsset(Device device, String type, Map<String, String> metadata, byte[] data);

        void onShowIme(Device device, EditorInfo editorInfo, boolean showInput, ExtractedText text);

        void onHideIme(Device device);

        void onStartVoice(Device device);

        void onStopVoice(Device device);

        void onVoiceSoundLevel(Device device, int level);
    }

    private final Context context;
    private final DeviceInfo deviceInfo;
    private final Listener listener;
    private final Handler handler;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private volatile SSLSocket socket;
    /**
     * Set by the reader on configure success and cleared by disconnect. Until the TV accepts the
     * configuration, isConnected reads false even though the handshake succeeded.
     */
    private volatile boolean configured;

    private Device(Context context, DeviceInfo deviceInfo, Listener listener, Handler handler) {
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.listener = listener;
        this.handler = handler;
    }

    /** Starts connecting at once; version is the one the app keeps for the TV (1 here). */
    public static Device from(Context context, DeviceInfo deviceInfo, int version, Listener listener, Handler handler) {
        Device device = new Device(context, deviceInfo, listener, handler);
        // from returns before any listener call; each listener call is posted to handler, so the
        // listener never runs on this connection thread.
        new Thread(device::run, TAG).start();
        return device;
    }

    public boolean isConnected() {
        return configured && socket != null && !socket.isClosed();
    }

    /** action 0 is key down, 1 key up (KeyEvent.ACTION_DOWN / ACTION_UP). */
    public void sendKeyEvent(int keyCode, int action) {
        // 16 bytes in ByteBuffer's big-endian order: the uptime in milliseconds as a long, then
        // the action and the key code as ints.
        send(MT_KEYEVENT, ByteBuffer.allocate(16).putLong(SystemClock.uptimeMillis())
                .putInt(action).putInt(keyCode).array());
    }

    /** Opens the app with this package on the TV. */
    public void runApp(String appId) {
        // The intent goes as its intent: URI text in UTF-8, carrying the MAIN action, the leanback
        // launcher category and the package.
        String intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
                .setPackage(appId).toUri(Intent.URI_INTENT_SCHEME);
        send(MT_INTENT, intent.getBytes(StandardCharsets.UTF_8));
    }

    public void disconnect() {
        // Clearing configured first makes isConnected false at once. Closing the socket makes the
        // reader's blocking read throw, which ends run and posts onDisconnected.
        configured = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void run() {
        handler.post(() -> listener.onConnecting(this));
        try {
            // A new KeyStoreManager per connection reads the key store file again, so TV
            // certificates stored by pairing before this connect are among the trusted ones.
            KeyStoreManager keyStoreManager = new KeyStoreManager(context);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyStoreManager.getKeyManagers(), keyStoreManager.getTrustManagers(), new SecureRandom());
            Uri uri = deviceInfo.getUri();
            socket = (SSLSocket) sslContext.getSocketFactory().createSocket(uri.getHost(), uri.getPort());
            // The handshake is forced here so that certificate problems on either side show up
            // now, as onConnectFailed, instead of on a later read or write.
            socket.startHandshake();
        } catch (Exception e) {
            Log.w(TAG, "connect", e);
            disconnect();
            handler.post(() -> listener.onConnectFailed(this));
            return;
        }
        handler.post(() -> listener.onConnected(this));
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // 12 bytes: width and height in pixels as ints, then the shorts 1 and
            // INPUT_MODE_VIRTUAL_REMOTE. It is queued before the loop starts reading, so the TV's
            // answer is handled there.
            send(MT_CONFIGURE, ByteBuffer.allocate(12).putInt(metrics.widthPixels).putInt(metrics.heightPixels)
                    .putShort((short) 1).putShort((short) INPUT_MODE_VIRTUAL_REMOTE).array());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[HEADER_SIZE];
            while (true) {
                in.readFully(header);
                // The size is read unsigned, so bytes 01 00 give 256 and FF FF give 65535, not -1.
                // The payload is read in full even for ignored types, which keeps the next header
                // aligned.
                byte[] payload = new byte[ByteBuffer.wrap(header).getShort(PAYLOAD_SIZE_OFFSET) & 0xFFFF];
                in.readFully(payload);
                switch (header[1]) {
                    case MT_CONFIGURE_SUCCESS:
                        configured = true;
                        handler.post(() -> listener.onConfigureSuccess(this));
                        break;
                    case MT_CONFIGURE_FAILURE:
                        // A failure payload shorter than 4 bytes makes getInt throw, which ends
                        // the loop and the connection.
                        int code = ByteBuffer.wrap(payload).getInt();
                        handler.post(() -> listener.onConfigureFailure(this, code));
                        break;
                    case MT_PING:
                        // The pong echoes the ping's payload and goes through the same sender
                        // queue as other packets.
                        send(MT_PONG, payload);
                        break;
                    default:
                        Log.i(TAG, "ignored message type " + header[1]);
                }
            }
        } catch (Exception e) {
            Log.i(TAG, "closed: " + e);
        }
        disconnect();
        // Shutdown still lets writes that are already queued run; from now on send returns at
        // once.
        sender.shutdown();
        handler.post(() -> listener.onDisconnected(this));
    }

    /** Packets go out one at a time, off the caller's thread. */
    private void send(byte type, byte[] payload) {
        // Checked because execute on a shut-down executor throws. A packet sent after the
        // connection ended is dropped without notice.
        if (sender.isShutdown()) {
            return;
        }
        sender.execute(() -> {
            try {
                OutputStream out = socket.getOutputStream();
                // The header is a version byte, a type byte and a 2-byte length, the same layout
                // the read loop expects from the TV.
                out.write(ByteBuffer.allocate(HEADER_SIZE + payload.length).put(PACKET_VERSION).put(type)
                        .putShort((short) payload.length).put(payload).array());
                out.flush();
            } catch (IOException e) {
                // Write errors are only logged; send reports nothing to the caller or the
                // listener.
                Log.w(TAG, "send", e);
            }
        });
    }
}
