/*
 * Drives a pairing exchange over a TCPClient connection that runs on its own thread. Once
 * connected it sends the built pairing request. Each ok reply that matches a known response is
 * then answered with the next fixed message, until the caller supplies the PIN through setSecret.
 * The reply to the secret either stores the server certificate and calls onComplete, or calls
 * onError, and the finished flag keeps a later disconnect from reporting a second result.
 */
package com.brimevo;

import android.util.Log;

import com.google.polo.pairing.message.ParingV2ConfigurationMessage;
import com.google.polo.pairing.message.ParingV2Option;
import com.google.polo.pairing.message.ParingV2Start;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Runs the v2 pairing exchange over a TCPClient. onComplete fires once the secret is accepted, and
 * onError fires on any reply whose status is not ok, or when the connection fails or ends first.
 */
public abstract class AndroidTvPairingV2 {

    private final String TAG = "AndroidTvPairingV2";

    private TCPClient tcpClient;
    private KeyStoreManager mKeyStoreManager;
    /**
     * Set by setSecret, so the next ok reply is read as the answer to the secret rather than as a
     * handshake step.
     */
    private boolean secretSend;
    /**
     * Set once a result is reported or cancel runs; onDisconnect calls onError only while it is
     * false.
     */
    private boolean finished;

    /**
     * Compared with bytes 2 to 4 of each reply to tell ok replies from failures.
     */
    byte[] statusOk = new byte[]{(byte) 16, (byte) 200, (byte) 1};
    byte[] statusError = new byte[]{(byte) 16, (byte) 144, (byte) 3};
    byte[] statusBadConfiguration = new byte[]{(byte) 16, (byte) 145, (byte) 3};

    public abstract void onError();

    public abstract void onComplete();


    /**
     * Resets both flags so one instance can run a new exchange, then returns at once.
     */
    public void pairing(InetAddress inetAddress, int port, KeyStoreManager mKeyStoreManager){

        Log.i(TAG, "pairing v2 try...");

        this.mKeyStoreManager = mKeyStoreManager;

        secretSend = false;
        finished = false;

        tcpClient = new TCPClient(inetAddress, port, mKeyStoreManager) {
            @Override
            public void onConnect() {
                Log.i("TCPClient", "----ParingV2Start");
                byte[] pairingRequest = getPairingRequest();
                sendMessage(pairingRequest);
            }

            @Override
            public void onDisconnect() {
                Log.i("TCPClient", "onDisconnect");
                if (!finished) {
                    finished = true;
                    onError();
                }
            }

            @Override
            public void dataReceived(byte[] message) {
                AndroidTvPairingV2.this.onMessage(message);
            }
        };


        // pairing returns at once. A connection that fails or ends before a result reaches onError
        // through onDisconnect.
        new Thread(() -> {
            try {
                tcpClient.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

    }


    public void setSecret(String pin){

        // genSecret runs on the TCPClient created in pairing, so pairing must have been called
        // first.
        byte[] bytesSecret = tcpClient.genSecret(pin);


        // fixed message header followed by the generated secret
        byte[] secretHeader = new byte[] {(byte) 8, (byte) 2, (byte) 16, (byte) 200, (byte) 1, (byte) 194, (byte) 2, (byte) 34, (byte) 10, (byte) 32 };
        // A secret of n bytes gives a message of 10 + n bytes.
        byte[] all = new byte[secretHeader.length + bytesSecret.length];
        System.arraycopy(secretHeader, 0, all, 0, secretHeader.length);
        System.arraycopy(bytesSecret, 0, all, secretHeader.length, bytesSecret.length);




        // Set before sending, so the reply is read as the answer to the secret when it arrives.
        secretSend = true;
        Log.i(TAG, "----SECRET");
        tcpClient.sendMessage(all);

    }


    public void cancel(){

        // finished is set before stopping, so the disconnect that follows reports nothing.
        finished = true;
        tcpClient.stopClient();
    }

    private void onMessage(byte[] message) {


        // The status sits in bytes 2 to 4, so every reply must be at least five bytes long.
        byte[] bytesStatus = new byte[] {message[2], message[3], message[4] };

        if( Arrays.equals( bytesStatus, statusOk ) ){


            if (secretSend) {
                Log.i(TAG, "RESPONSE: SECRET OK");

                finished = true;
                // Saves the TV's certificate from the TLS session into the KeyStoreManager.
                mKeyStoreManager.storeCertificate(tcpClient.getFromSslSocket().getServerCertificate());

                onComplete();

                try {
                    // onComplete has already run, so the caller learns of success before this 1.5
                    // second wait and the close.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                tcpClient.stopClient();
                return;
            }

            // Each ok reply is matched whole against a known response. The start reply leads to
            // the option message, the option reply leads to the configuration message, and the
            // configuration reply is only logged, which leaves setSecret as the next step. An ok
            // reply that matches none of them is ignored.
            if( Arrays.equals( message, ParingV2Start.byteResponse ) ){
                Log.i(TAG, "----ParingV2Start -> send OPTION");
                tcpClient.sendMessage(ParingV2Option.byteMessage);
            }

            if( Arrays.equals( message, ParingV2Option.byteResponse ) ){
                Log.i(TAG, "----getOptionsMessage");
                tcpClient.sendMessage(ParingV2ConfigurationMessage.byteMessage);
            }

            if( Arrays.equals( message, ParingV2ConfigurationMessage.byteResponse ) ){
                Log.i(TAG, "----Configuration");
            }


        }else{

            if (secretSend) {
                Log.i(TAG, "RESPONSE: SECRET ERROR");
            } else {
                Log.i(TAG, "ERROR" );
            }



            // Any failure reply ends the exchange. finished is set before the stop, so the
            // disconnect that follows does not call onError a second time.
            finished = true;
            onError();
            tcpClient.stopClient();

        }



    }


    // pairing request: two length-prefixed name fields wrapped in a fixed header
    private byte[] getPairingRequest(){

        String field1 = "com.elvitec.universalremote";
        String field2 = "UniversalControl";

        byte[] field1Bytes = field1.getBytes(StandardCharsets.US_ASCII);
        byte[] field2Bytes = field2.getBytes(StandardCharsets.US_ASCII);

        ArrayList<Byte> fields = new ArrayList<>();

        fields.add((byte) 10);
        // Each length is written as one byte, so each name and the total must stay within 127
        // bytes. Here the names are 27 and 16 bytes, so fields holds 2 + 27 + 2 + 16 = 47 bytes.
        fields.add((byte) field1Bytes.length);
        for (int i = 0; i < field1Bytes.length; i++) {
            fields.add(field1Bytes[i]);
        }

        fields.add((byte) 18);
        fields.add((byte) field2Bytes.length);
        for (int i = 0; i < field2Bytes.length; i++) {
            fields.add(field2Bytes[i]);
        }

        // Seven header bytes come before fields, giving 7 + 47 = 54 bytes with the current names.
        byte[] message = new byte[7+fields.size()];

        message[0] = (byte) 8;
        message[1] = (byte) 2;
        message[2] = (byte) 16;
        message[3] = (byte) 200;
        message[4] = (byte) 1;
        message[5] = (byte) 82;
        message[6] = (byte) fields.size();

        for (int i = 0; i < fields.size(); i++) {
            message[i+7] = fields.get(i);
        }

        return message;
    }


}
