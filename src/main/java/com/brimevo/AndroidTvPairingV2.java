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
    private boolean secretSend;
    private boolean finished;

    /**
     * The three status bytes taken from positions 2 to 4 of each reply are compared against these.
     */
    byte[] statusOk = new byte[]{(byte) 16, (byte) 200, (byte) 1};
    byte[] statusError = new byte[]{(byte) 16, (byte) 144, (byte) 3};
    byte[] statusBadConfiguration = new byte[]{(byte) 16, (byte) 145, (byte) 3};

    public abstract void onError();

    public abstract void onComplete();


    public void pairing(InetAddress inetAddress, int port, KeyStoreManager mKeyStoreManager){

        Log.i(TAG, "pairing v2 try...");

        this.mKeyStoreManager = mKeyStoreManager;

        // Resets the flag so that ok replies count as handshake steps until setSecret runs, even
        // when this instance is reused.
        secretSend = false;
        finished = false;

        tcpClient = new TCPClient(inetAddress, port, mKeyStoreManager) {
            @Override
            public void onConnect() {
                Log.i("TCPClient", "----ParingV2Start");
                // The first message goes out on connect. Each later step is sent in response to
                // the matching reply in onMessage.
                byte[] startV1 = getParingV1();
                sendMessage(startV1);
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


    /**
     * Must follow pairing, since tcpClient is created there. The secret bytes are appended after
     * the fixed header.
     */
    public void setSecret(String pin){

        byte[] bytesSecret = tcpClient.genSecret(pin);


        // fixed message header followed by the generated secret
        byte[] startNotUsed = new byte[] {(byte) 8, (byte) 2, (byte) 16, (byte) 200, (byte) 1, (byte) 194, (byte) 2, (byte) 34, (byte) 10, (byte) 32 };
        byte[] all = new byte[startNotUsed.length + bytesSecret.length];
        System.arraycopy(startNotUsed, 0, all, 0, startNotUsed.length);
        System.arraycopy(bytesSecret, 0, all, startNotUsed.length, bytesSecret.length);




        // Set before sending so that the reply to this message is read as the secret result.
        secretSend = true;
        Log.i(TAG, "----SECRET");
        tcpClient.sendMessage(all);

    }


    public void cancel(){

        finished = true;
        tcpClient.stopClient();
    }

    private void onMessage(byte[] message) {


        byte[] bytesStatus = new byte[] {message[2], message[3], message[4] };

        if( Arrays.equals( bytesStatus, statusOk ) ){


            if (secretSend) {
                Log.i(TAG, "RESPONSE: SECRET OK");

                // The TV's certificate is stored before onComplete is called.
                finished = true;
                mKeyStoreManager.storeCertificate(tcpClient.getFromSslSocket().getServerCertificate());

                onComplete();

                try {
                    // Keeps the connection open for 1.5 s after onComplete, blocking the thread
                    // that delivered the reply.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                tcpClient.stopClient();
                return;
            }

            // Replies are matched whole: the start reply triggers the option message, and the
            // option reply triggers the configuration. The configuration reply is only logged; the
            // PIN then arrives through setSecret.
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



            // Any status other than ok ends the session: onError is called first, then the client
            // stops.
            finished = true;
            onError();
            tcpClient.stopClient();

        }



    }


    // pairing request: two length-prefixed name fields wrapped in a fixed header
    private byte[] getParingV1(){

        String field1 = "com.elvitec.universalremote";
        String field2 = "UniversalControl";

        byte[] aa = field1.getBytes(StandardCharsets.US_ASCII);
        byte[] bb = field2.getBytes(StandardCharsets.US_ASCII);

        ArrayList<Byte> cc = new ArrayList<>();

        cc.add((byte) 10);
        // Each length is written as one byte, so each name and the total must stay within 127
        // bytes. Here the names are 31 and 16 bytes, so cc holds 2 + 31 + 2 + 16 = 51 bytes.
        cc.add((byte) aa.length);
        for (int i = 0; i < aa.length; i++) {
            cc.add(aa[i]);
        }

        cc.add((byte) 18);
        cc.add((byte) bb.length);
        for (int i = 0; i < bb.length; i++) {
            cc.add(bb[i]);
        }

        // Seven header bytes come before cc, giving 7 + 51 = 58 bytes with the current names.
        byte[] dd = new byte[7+cc.size()];

        dd[0] = (byte) 8;
        dd[1] = (byte) 2;
        dd[2] = (byte) 16;
        dd[3] = (byte) 200;
        dd[4] = (byte) 1;
        dd[5] = (byte) 82;
        dd[6] = (byte) cc.size();

        for (int i = 0; i < cc.size(); i++) {
            dd[i+7] = cc.get(i);
        }

        return dd;
    }


}
