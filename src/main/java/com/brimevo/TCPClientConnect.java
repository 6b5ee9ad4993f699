/*
 * Opens a TLS connection whose SSLContext uses both the key and the trust managers of a
 * KeyStoreManager, then reads frames of one length byte plus that many bytes and passes each to
 * dataReceived until the stream ends, the loop flag is cleared or an error occurs. run blocks for
 * the life of the connection; onConnect is called once both streams are ready, and onDisconnect
 * after the connection has ended by any route. Messages go out as AsyncTasks on the serial
 * executor, one frame or a list of frames per task. When the connection ends, the stream and
 * socket fields are reset to null, which isConnected relies on.
 */
package com.brimevo;

import android.os.AsyncTask;
import android.util.Log;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public abstract class TCPClientConnect {
    private static final String SSL_CONTEXT = "TLS";
    public static final String TAG = "TCPClientConnect";
    private final InetAddress SERVER_IP;
    private final int SERVER_PORT;
    // while this is true, the client will continue reading
    private boolean mRun = false;

    // received from the server
    private InputStream inputStream;
    // used to send data
    private OutputStream outputStream;

    private final KeyStoreManager mKeyStoreManager;
    private SSLSocket socket = null;

    public TCPClientConnect(final InetAddress serverIp, final int serverPort, final KeyStoreManager mKeyStoreManager) {
        this.SERVER_IP = serverIp;
        this.SERVER_PORT = serverPort;
        this.mKeyStoreManager = mKeyStoreManager;
    }

    public abstract void dataReceived(byte[] data);

    public abstract void onConnect();

    public abstract void onDisconnect();

    /**
     * Sends the message entered by client to the server
     *
     * @param command text entered by client
     */
    public void sendMessage(byte[] command) {
        // A single command is wrapped in a one-element list so both send methods share one task
        // type.
        ArrayList<byte[]> data = new ArrayList<>();
        data.add(command);
        TCPMessageSendTask mMessageSendTask = new TCPMessageSendTask(outputStream, data);
        mMessageSendTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * All frames in the list are written by one task, back to back, so no other message can land
     * between them; a write failure skips the rest of the list.
     */
    public void sendMessageKey(ArrayList<byte[]> data) {
        TCPMessageSendTask mMessageSendTask = new TCPMessageSendTask(outputStream, data);
        mMessageSendTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Closing the socket unblocks the read in run, and nulling the field makes isConnected report
     * false at once; with no socket, the resulting exception is only printed.
     */
    public void stopClient() {
        mRun = false;
        try {
            socket.close();
            socket = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void run() {
        mRun = true;

        try {
            Log.d(TAG, "Connecting...");

            KeyManager[] keyManagers = mKeyStoreManager.getKeyManagers();
            TrustManager[] trustManagers = mKeyStoreManager.getTrustManagers();
            // Without a key manager no client certificate can be offered; the exception goes to
            // the outer catch, where the socket is still null, and onDisconnect still runs.
            if (keyManagers.length == 0) {
                throw new IllegalStateException("No key managers");
            }
            SSLContext sslContext;
            sslContext = SSLContext.getInstance(SSL_CONTEXT);
            // The server's certificate is checked with the store's trust managers, and the local
            // certificate comes from its key managers.
            sslContext.init(keyManagers, trustManagers, new SecureRandom());
            SSLSocketFactory socketFactory = sslContext.getSocketFactory();
            socket = (SSLSocket) socketFactory.createSocket(SERVER_IP, SERVER_PORT);
            socket.setNeedClientAuth(true);
            // Client mode must be set before startHandshake; changing it after the handshake has
            // begun throws.
            socket.setUseClientMode(true);
            socket.setKeepAlive(true);
            // Disables Nagle's algorithm so the separately flushed length byte and small payloads
            // are sent at once instead of being held back.
            socket.setTcpNoDelay(true);
            socket.addHandshakeCompletedListener(
                    handshakeCompletedEvent ->
                            Log.i(TAG, "addHandshakeCompletedListener complete"));

            socket.startHandshake();

            try {
                // sends the message to the server
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();
                Log.d(TAG, "Connect");

                // Called after both streams are set, so onConnect may send straight away.
                onConnect();
                // each message is a length byte followed by that many data bytes
                while (mRun) {
                    // read gives the payload length as 0..255, or -1 at end of stream, which ends
                    // the loop normally; a length of 0 yields an empty array.
                    int head = inputStream.read();
                    if (head == -1) {
                        Log.i(TAG, "-1");
                        break;
                    }
                    byte[] data = new byte[head];
                    for (int i = 0; i < head; i++) {
                        int b = inputStream.read();
                        if (b == -1) throw new EOFException();
                        data[i] = (byte) b;
                    }
                    dataReceived(data);
                }
            } catch (Exception e) {

                // Any read failure, including a socket closed by stopClient, ends up here and then
                // falls through to the cleanup below.
                Log.e(TAG, "Server Error", e);

            }

            Log.d(TAG, "Disconnect");
            //the socket must be closed. It is not possible to reconnect to this socket
            // after it is closed, which means a new socket instance has to be created.
            if (inputStream != null)
                inputStream.close();
            // Fields are nulled after closing so isConnected returns false and later sends get a
            // null stream and are dropped.
            inputStream = null;
            if (outputStream != null)
                outputStream.close();
            outputStream = null;
            if (socket != null)
                socket.close();
            socket = null;
        } catch (Exception e) {

            Log.e(TAG, "Error", e);
            if (socket != null) stopClient();
        }
        onDisconnect();
    }

    public boolean isConnected() {
        // Socket.isConnected stays true after close once a connection was made, so the null field
        // is what marks a closed connection here.
        if (socket == null) {
            return false;
        } else {
            return socket.isConnected();
        }
    }

    public static class TCPMessageSendTask extends AsyncTask<Void, Void, Void> {
        private final OutputStream out;
        private final ArrayList<byte[]> cmd;

        public TCPMessageSendTask(OutputStream out, ArrayList<byte[]> cmd) {
            this.out = out;
            this.cmd = cmd;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // With a null stream nothing is sent.
            if (out != null) {
                try {
                    for (int i = 0; i < cmd.size(); i++) {
                        // length byte first, then the payload
                        out.write(cmd.get(i).length);
                        // write(int) keeps only the low 8 bits of the length, so each payload must
                        // be at most 255 bytes to match the reader.
                        out.flush();
                        out.write(cmd.get(i));
                        out.flush();
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            return null;
        }
    }

    public SSLSocket getSocket() {
        return socket;
    }

}
