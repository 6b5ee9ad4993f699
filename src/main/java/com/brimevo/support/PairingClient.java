/*
 * start runs pair on a new thread. pair opens the TLS socket, posts onPairingStarted and trades
 * the request, options and configuration messages. It then blocks on the secrets queue until
 * setSecret supplies the PIN. The PIN and the two certificates of this TLS session give the secret
 * sent to the TV. The TV's answer decides the result, and on success its certificate goes into
 * KeyStoreManager, where Device's trust managers pick it up. cancel closes the socket and
 * interrupts the thread, which breaks whichever read or wait is blocking and suppresses the
 * result. Messages are coded by hand in protobuf wire format by the helpers at the end.
 */
package com.brimevo.support;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brimevo.KeyStoreManager;
import com.google.polo.encoding.HexadecimalEncoder;
import com.google.polo.pairing.PairingContext;
import com.google.polo.pairing.PoloChallengeResponse;
import com.google.polo.ssl.DummySSLSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocket;

/**
 * v1 pairing with an Android TV: TLS to the pairing port with the client certificate of
 * KeyStoreManager (any server certificate is taken), then polo messages of protocol version 1,
 * each a 4-byte big-endian length and an OuterMessage (1 protocol_version, 2 status, 3 type,
 * 4 payload). Pairing request, options, configuration, each answered by the TV, which then shows
 * a PIN; the secret computed from it, answered with an ack, and the TV's certificate is stored.
 * A TV that hangs up on the v1 request, or answers in another version, speaks v2 only: SWITCH_V2.
 * Results arrive on the main thread; a pairing cancelled by the app reports nothing.
 */
public class PairingClient {

    private static final String TAG = "ATV_PairingClient";

    public enum PairingResult {
        SUCCEEDED, ALREADY_PAIRING, FAILED_SECRET, FAILED_CANCELED, FAILED_CONNECTION, SWITCH_V2
    }

    public interface PairingClientListener {
        void onPairingStarted(PairingClient client);

        void onPairingResult(PairingClient client, PairingResult result);
    }

    private static final int PROTOCOL_VERSION = 1;
    private static final int STATUS_OK = 200;
    private static final int STATUS_BAD_SECRET = 402;
    private static final int TYPE_PAIRING_REQUEST = 10;
    private static final int TYPE_PAIRING_REQUEST_ACK = 11;
    private static final int TYPE_OPTIONS = 20;
    private static final int TYPE_CONFIGURATION = 30;
    private static final int TYPE_CONFIGURATION_ACK = 31;
    private static final int TYPE_SECRET = 40;
    private static final int TYPE_SECRET_ACK = 41;
    private static final int ENCODING_HEXADECIMAL = 3;
    private static final int ROLE_INPUT = 1;

    private final InetAddress address;
    private final int port;
    private final KeyStoreManager keyStoreManager;
    private final PairingClientListener listener;
    private final String serviceName;
    private final String clientName;
    /**
     * Results and onPairingStarted are always posted to the main looper, whichever thread produced
     * them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Hands the PIN from the caller's thread to the pairing thread. A PIN offered early waits
     * here, and pair takes only one per run.
     */
    private final LinkedBlockingQueue<String> secrets = new LinkedBlockingQueue<>();
    /**
     * Set once and never cleared, so an instance pairs once. A second start, even after the first
     * has finished, reports ALREADY_PAIRING.
     */
    private Thread thread;
    private volatile SSLSocket socket;
    /**
     * Set before the socket is closed, so the pairing thread sees it when its read fails and posts
     * no result.
     */
    private volatile boolean cancelled;
    private DataInputStream in;
    private DataOutputStream out;

    /** version is the one the app keeps for the TV; this client always speaks protocol 1. */
    public PairingClient(InetAddress address, int port, KeyStoreManager keyStoreManager, int version,
                         PairingClientListener listener, String serviceName, String clientName) {
        this.address = address;
        this.port = port;
        this.keyStoreManager = keyStoreManager;
        this.listener = listener;
        this.serviceName = serviceName;
        this.clientName = clientName;
    }

    public synchronized void start() {
        if (thread != null) {
            handler.post(() -> listener.onPairingResult(this, PairingResult.ALREADY_PAIRING));
            return;
        }
        thread = new Thread(() -> {
            PairingResult result = pair();
            // The socket is closed on every outcome before the result is posted.
            close();
            Log.i(TAG, "result " + result);
            if (!cancelled) {
                handler.post(() -> listener.onPairingResult(this, result));
            }
        }, TAG);
        thread.start();
    }

    /** The PIN the TV shows (6 hex digits). */
    public void setSecret(String pin) {
        // offer never blocks on this unbounded queue. Nothing is checked here; a PIN that cannot
        // be decoded gives FAILED_SECRET later.
        secrets.offer(pin);
    }

    public synchronized void cancel() {
        cancelled = true;
        close();
        if (thread != null) {
            // The interrupt frees the thread when it is waiting in secrets.take, where closing the
            // socket alone would not reach it.
            thread.interrupt();
        }
    }

    private PairingResult pair() {
        PairingContext context;
        try {
            socket = (SSLSocket) DummySSLSocketFactory.fromKeyManagers(keyStoreManager.getKeyManagers())
                    .createSocket(address, port);
            // The pairing context supplies this session's client and server certificates, from
            // which the secret is computed later.
            context = PairingContext.fromSslSocket(socket, false);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        } catch (Exception e) {
            Log.w(TAG, "connect", e);
            return PairingResult.FAILED_CONNECTION;
        }
        // Posted only once the TLS socket is up; a connect failure skips it and reports
        // FAILED_CONNECTION.
        handler.post(() -> listener.onPairingStarted(this));

        Map<Integer, Object> reply;
        try {
            // Field 1 carries the service name and field 2 the client name, both as UTF-8 bytes.
            send(TYPE_PAIRING_REQUEST, concat(bytesField(1, serviceName.getBytes(StandardCharsets.UTF_8)),
                    bytesField(2, clientName.getBytes(StandardCharsets.UTF_8))));
            reply = read();
        } catch (IOException e) {
            // Any I/O failure on this first exchange counts as a TV that speaks only v2. That
            // includes the TV closing the connection and read rejecting a length outside 0..65536.
            return PairingResult.SWITCH_V2;
        }
        // Field 1 must be a varint equal to 1. A missing field or a byte value compares unequal
        // and also gives SWITCH_V2.
        if (!Long.valueOf(PROTOCOL_VERSION).equals(reply.get(1))) {
            return PairingResult.SWITCH_V2;
        }
        try {
            expect(reply, TYPE_PAIRING_REQUEST_ACK);
            // hexadecimal PIN of 6 symbols, this phone enters it
            byte[] encoding = concat(varintField(1, ENCODING_HEXADECIMAL), varintField(2, 6));
            // Options put the role in field 3 and the configuration puts it in field 2. expect
            // checks each answer for status 200 and the expected type.
            send(TYPE_OPTIONS, concat(bytesField(1, encoding), varintField(3, ROLE_INPUT)));
            expect(read(), TYPE_OPTIONS);
            send(TYPE_CONFIGURATION, concat(bytesField(1, encoding), varintField(2, ROLE_INPUT)));
            expect(read(), TYPE_CONFIGURATION_ACK);
        } catch (IOException e) {
            Log.w(TAG, "handshake", e);
            return PairingResult.FAILED_CONNECTION;
        }

        try {
            // Blocks until setSecret. The interrupt from cancel ends the wait with
            // InterruptedException, and the result becomes FAILED_CANCELED.
            String pin = secrets.take();
            // The first two characters of the PIN are dropped and the rest is decoded as hex: for
            // "A1B2C3" the nonce comes from "B2C3". A PIN shorter than two characters throws and
            // gives FAILED_SECRET.
            byte[] nonce = new HexadecimalEncoder().decodeToBytes(pin.substring(2));
            // PoloChallengeResponse computes alpha from this session's client and server
            // certificates and the nonce.
            byte[] alpha = new PoloChallengeResponse(context.getClientCertificate(), context.getServerCertificate(),
                    new PoloChallengeResponse.DebugLogger() {
                        @Override
                        public void debug(String message) {
                            Log.d(TAG, message);
                        }

                        @Override
                        public void verbose(String message) {
                            Log.v(TAG, message);
                        }
                    }).getAlpha(nonce);
            send(TYPE_SECRET, bytesField(1, alpha));
            reply = read();
        } catch (IOException | InterruptedException e) {
            // the TV (or the app) ended the pairing while its PIN was shown
            return PairingResult.FAILED_CANCELED;
        } catch (Exception e) {
            // a PIN that is no hex number
            Log.w(TAG, "secret", e);
            return PairingResult.FAILED_SECRET;
        }
        // Success needs status 200 and type 41 together; only then is the TV's certificate kept.
        if (Long.valueOf(STATUS_OK).equals(reply.get(2)) && Long.valueOf(TYPE_SECRET_ACK).equals(reply.get(3))) {
            keyStoreManager.storeCertificate(context.getServerCertificate());
            return PairingResult.SUCCEEDED;
        }
        // Status 402 gives FAILED_SECRET; any other answer counts as a connection failure.
        return Long.valueOf(STATUS_BAD_SECRET).equals(reply.get(2))
                ? PairingResult.FAILED_SECRET : PairingResult.FAILED_CONNECTION;
    }

    private void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void send(int type, byte[] payload) throws IOException {
        // Every outgoing message carries protocol version 1 and status 200. The frame is a 4-byte
        // big-endian length from writeInt, followed by the message bytes.
        byte[] message = concat(varintField(1, PROTOCOL_VERSION), varintField(2, STATUS_OK),
                varintField(3, type), bytesField(4, payload));
        out.writeInt(message.length);
        out.write(message);
        out.flush();
    }

    /** One OuterMessage: field number to a Long (varint) or a byte[] (length-delimited). */
    private Map<Integer, Object> read() throws IOException {
        int length = in.readInt();
        // A negative or oversized length fails before any buffer is allocated.
        if (length < 0 || length > 65536) {
            throw new IOException("no v1 message");
        }
        byte[] message = new byte[length];
        in.readFully(message);
        // A field number seen twice keeps only its last value.
        Map<Integer, Object> fields = new HashMap<>();
        int[] position = {0};
        while (position[0] < message.length) {
            long tag = readVarint(message, position);
            // The low 3 bits of a tag are the wire type and the rest is the field number: tag 0x18
            // is field 3, varint; 0x22 is field 4, length-delimited.
            if ((tag & 7) == 0) {
                fields.put((int) (tag >>> 3), readVarint(message, position));
            } else if ((tag & 7) == 2) {
                int size = (int) readVarint(message, position);
                // Checks the declared size against the bytes that remain, so a field cannot reach
                // past the message.
                if (size < 0 || position[0] + size > message.length) {
                    throw new IOException("bad field length");
                }
                byte[] value = new byte[size];
                System.arraycopy(message, position[0], value, 0, size);
                position[0] += size;
                fields.put((int) (tag >>> 3), value);
            } else {
                // Wire types 1 and 5 and any others are refused, so one such field fails the whole
                // message.
                throw new IOException("unexpected wire type " + (tag & 7));
            }
        }
        return fields;
    }

    private static void expect(Map<Integer, Object> reply, int type) throws IOException {
        if (!Long.valueOf(STATUS_OK).equals(reply.get(2)) || !Long.valueOf(type).equals(reply.get(3))) {
            throw new IOException("expected message " + type + ", got " + reply.get(3) + " status " + reply.get(2));
        }
    }

    private static long readVarint(byte[] data, int[] position) throws IOException {
        long value = 0;
        // Seven bits per byte, low bits first, at most 10 bytes. Bytes AC 02 give 0x2C | 2<<7 =
        // 300, and a 10th byte still marked as continued throws "bad varint".
        for (int shift = 0; shift < 64; shift += 7) {
            if (position[0] >= data.length) {
                throw new IOException("truncated varint");
            }
            byte b = data[position[0]++];
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("bad varint");
    }

    private static byte[] varintField(int number, long value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Wire type 0 leaves the low three bits of the tag clear: varintField(3, 10) gives bytes
        // 18 0A.
        writeVarint(out, (long) number << 3);
        writeVarint(out, value);
        return out.toByteArray();
    }

    private static byte[] bytesField(int number, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Wire type 2, then the length: bytesField(1, two bytes) gives 0A 02 followed by the two
        // bytes.
        writeVarint(out, ((long) number << 3) | 2);
        writeVarint(out, value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private static void writeVarint(ByteArrayOutputStream out, long value) {
        // Emits 7 bits at a time with the high bit set while more remain. The unsigned shift makes
        // a negative value stop after 10 bytes.
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
