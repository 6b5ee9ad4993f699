/*
 * Connects to a server over SSL using key managers from a KeyStoreManager, then loops reading
 * frames of one length byte followed by that many bytes, handing each to dataReceived until the
 * stream ends, the loop flag is cleared or an error occurs. Subclasses supply dataReceived,
 * onConnect and onDisconnect. run blocks for the life of the connection, so it belongs on a
 * background thread, and it must have set the output stream and pairing session before
 * sendMessage, genSecret or computeAlphaValue can do their work. Outgoing frames are written by
 * AsyncTasks on the serial executor, and two hashing methods derive pairing values from both
 * peers' certificates and a nonce.
 */
package com.brimevo;

import android.os.AsyncTask;
import android.util.Log;

import com.google.polo.encoding.HexadecimalEncoder;
import com.google.polo.exception.PoloException;
import com.google.polo.pairing.PairingContext;
import com.google.polo.pairing.PoloChallengeResponse;
import com.google.polo.pairing.PoloUtil;
import com.google.polo.ssl.DummySSLSocketFactory;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public abstract class TCPClient {
    public static final String TAG = "TCPClient";
    private final InetAddress SERVER_IP;
    private final int SERVER_PORT;
    // while this is true, the client will continue reading
    private boolean mRun = false;

    // received from the server
    private InputStream is;
    // used to send data
    private OutputStream out;

    private final KeyStoreManager mKeyStoreManager;
    /**
     * Set in run by the static fromSslSocket below; genSecret and computeAlphaValue read its
     * certificates, so neither works before run has set it.
     */
    private PairingContext mPairingSession;
    public SSLSocket socket = null;
    /**
     * A second context, built by the library's PairingContext.fromSslSocket; only getFromSslSocket
     * reads it.
     */
    private PairingContext fromSslSocket;

    public TCPClient(final InetAddress serverIp, final int serverPort, final KeyStoreManager mKeyStoreManager) {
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
        // The task captures out as it is now, so a message sent before run has opened the stream
        // gets a null stream and is silently dropped.
        TCPMessageSendTask mMessageSendTask = new TCPMessageSendTask(out, command);
        // The serial executor runs one task at a time in submission order, so the length byte and
        // payload of one frame are never interleaved with another frame.
        mMessageSendTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public void stopClient() {
        // Clearing the flag alone would leave run blocked in read; closing the socket makes that
        // read throw, which ends the loop. Before run has created a socket, close hits null and
        // the exception is only printed.
        mRun = false;
        try {
            socket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void run() {
        mRun = true;

        try {
            Log.d(TAG, "Connecting...");
            // The factory is built from the store's key managers, so this side can present its own
            // certificate during the handshake.
            SSLSocketFactory socketFactory = DummySSLSocketFactory.fromKeyManagers(mKeyStoreManager.getKeyManagers());
            socket = (SSLSocket) socketFactory.createSocket(SERVER_IP, SERVER_PORT);
            fromSslSocket = PairingContext.fromSslSocket(socket, false);
            // The static fromSslSocket calls getSession, which starts the handshake itself if none
            // has happened yet, so the certificates are available before the explicit
            // startHandshake below.
            mPairingSession = fromSslSocket(socket, false);
            socket.startHandshake();

            try {
                // sends the message to the server
                out = socket.getOutputStream();
                // Called once out is set but before the input stream is fetched, so sending from
                // onConnect works.
                onConnect();
                // receives the message which the server sends back
                is = socket.getInputStream();

                // each message is a length byte followed by that many data bytes
                while (mRun) {
                    // read gives the payload length as 0..255, or -1 at end of stream, which ends
                    // the loop normally; a length of 0 yields an empty array for dataReceived.
                    int head = is.read();
                    if (head == -1) {
                        Log.i(TAG, "-1");
                        break;
                    }
                    byte[] data = new byte[head];
                    for (int i = 0; i < head; i++) {
                        int b = is.read();
                        // End of stream partway through a payload is treated as an error: it is
                        // logged and the finally block closes everything.
                        if (b == -1) throw new EOFException();
                        data[i] = (byte) b;
                    }
                    // dataReceived runs on this reading thread, and the next frame is not read
                    // until it returns.
                    dataReceived(data);

                }
            } catch (Exception e) {

                Log.e(TAG, "Server Error", e);

            } finally {
                //the socket must be closed. It is not possible to reconnect to this socket
                // after it is closed, which means a new socket instance has to be created.
                if (is != null)
                    is.close();
                if (out != null)
                    out.close();
                if (socket != null)
                    socket.close();
            }

        } catch (Exception e) {

            Log.e(TAG, "Error", e);
            // Reached when connecting or the handshake fails, or when closing in the finally block
            // throws; onDisconnect still runs afterwards.
            if (socket != null) stopClient();
        }
        onDisconnect();
    }

    /**
     * Builds a pairing context from the session's local and peer certificates and the socket's
     * streams; run passes clientMode false.
     */
    public static PairingContext fromSslSocket(SSLSocket socket, boolean clientMode)
            throws PoloException, IOException {
        Certificate localCert = PoloUtil.getLocalCert(socket.getSession());
        Certificate peerCert = PoloUtil.getPeerCert(socket.getSession());

        InputStream source = socket.getInputStream();
        OutputStream sink = socket.getOutputStream();

        return new PairingContext(localCert, peerCert, source, sink, clientMode);
    }


    public byte[] genSecret(String pin) {
        try {
            // The first two characters are dropped and the rest hex-decoded into the nonce, e.g.
            // "AB1234" becomes "1234" and then bytes 0x12, 0x34. Any failure, such as a pin
            // shorter than two characters, bad hex or no pairing session yet, returns null.
            pin = pin.substring(2);
            // we have a secret entered by the user. this is the secret they
            // entered unmodified for testing.
            byte[] nonce = new HexadecimalEncoder().decodeToBytes(pin);


            // compute the hash with the initial hash of certs
            PoloChallengeResponse polo =
                    new PoloChallengeResponse(
                            mPairingSession.getClientCertificate(),
                            mPairingSession.getServerCertificate(),
                            new PoloChallengeResponse.DebugLogger() {
                                @Override
                                public void verbose(String msg) {
                                }

                                @Override
                                public void debug(String msg) {
                                }
                            });
            // The logger passed above discards all verbose and debug messages from the library.
            return polo.getAlpha(nonce);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hashes with SHA-256, in this order, client modulus, client exponent, server modulus, server
     * exponent and the nonce, each as unsigned big-endian bytes. Returns null if either key is not
     * RSA or SHA-256 is unavailable; unlike genSecret, a missing pairing session throws instead.
     */
    public byte[] computeAlphaValue(final byte[] nonce) {
        final PublicKey clientKey = mPairingSession.getClientCertificate().getPublicKey();
        final PublicKey serverKey = mPairingSession.getServerCertificate().getPublicKey();

        Log.i(TAG, "computeAlphaValue, nonce=" + PoloUtil.bytesToHexString(nonce));

        if (!(clientKey instanceof RSAPublicKey && serverKey instanceof RSAPublicKey)) {
            Log.e(TAG, "Expecting RSA public key");
            return null;
        }
        final RSAPublicKey rsaClientKey = (RSAPublicKey) clientKey;
        final RSAPublicKey rsaServerKey = (RSAPublicKey) serverKey;
        try {
            final MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");

            // toByteArray adds a 0x00 sign byte when the top bit is set, so a 2048-bit modulus
            // comes out as 257 bytes and is cut back to 256 below; an exponent of 65537 gives 01
            // 00 01 and is left unchanged.
            byte[] clientModulus = rsaClientKey.getModulus().abs().toByteArray();
            byte[] clientExponent = rsaClientKey.getPublicExponent().abs().toByteArray();
            byte[] serverModulus = rsaServerKey.getModulus().abs().toByteArray();
            byte[] serverExponent = rsaServerKey.getPublicExponent().abs().toByteArray();

            clientModulus = removeLeadingNullBytes(clientModulus);
            clientExponent = removeLeadingNullBytes(clientExponent);
            serverModulus = removeLeadingNullBytes(serverModulus);
            serverExponent = removeLeadingNullBytes(serverExponent);

            // The order of these updates is part of the result; reordering them changes the
            // digest.
            sha256Digest.update(clientModulus);
            sha256Digest.update(clientExponent);
            sha256Digest.update(serverModulus);
            sha256Digest.update(serverExponent);

            sha256Digest.update(nonce);

            return sha256Digest.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "no sha-256 implementation");
            return null;
        }
    }

    /**
     * Removes leading null bytes from input (Big Endian byte array).
     *
     * @param a the byte array in which leading null bytes should be removed
     * @return the byte array without leading null bytes
     */
    private byte[] removeLeadingNullBytes(byte[] a) {
        // Counts the leading zero bytes, then copies the rest, e.g. {00, 00, 7F} gives i = 2 and
        // the result {7F}.
        int i = 0;
        while (i < a.length & a[i] == (byte) 0x00) {
            i++;
        }
        byte[] b = new byte[a.length - i];
        for (int j = i; j < a.length; j++) {
            b[j - i] = a[j];
        }
        return b;
    }

    /**
     * Returns the context from the library call, not mPairingSession; null before run.
     */
    public PairingContext getFromSslSocket() {
        return fromSslSocket;
    }

    public SSLSocket getSocket() {
        return socket;
    }

    public static class TCPMessageSendTask extends AsyncTask<Void, Void, Void> {
        private final OutputStream out;
        private final byte[] data;

        public TCPMessageSendTask(OutputStream out, byte[] array) {
            this.out = out;
            this.data = array;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A null stream means run had not opened the connection when the task was made; the
            // frame is dropped without any error.
            if (out != null) {
                try {
                    // length byte first, then the payload
                    out.write(data.length);
                    // write(int) sends only the low 8 bits of data.length, so a payload must be at
                    // most 255 bytes to match the reader's one-byte length; 300 would go out as
                    // 44.
                    out.flush();
                    out.write(data);
                    out.flush();
                } catch (Exception e) {
                    // Write failures are only logged; the caller is not told.
                    Log.e(TAG, e.getMessage());
                }
            }
            return null;
        }
    }

}
