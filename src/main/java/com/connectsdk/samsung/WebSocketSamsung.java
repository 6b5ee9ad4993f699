/*
 * Controls a TV remote over one of three transports, chosen by comparing the code that
 * UtilsTv.modelId derives from the device model name against two groups of values. The three
 * transports are a raw TCP socket on port 55000 with a RequestBuilder handshake, a socket.io
 * session on port 8000 whose payloads are AES-ECB encrypted with a per-device key and session id,
 * or a JSON WebSocket on port 8001 or 8002. connect picks the transport, and each connect variant
 * does its network setup on a new thread. Results reach the subclass through the abstract
 * callbacks, mostly posted to a main-thread handler. Preferences holds the connect and hold flags
 * that gate new attempts, plus the per-device AES key, session id and DUID that the encrypted path
 * stores and reads back. write routes each CommandUniversal through the same model-code dispatch,
 * while the inner WebSocketTvClient parses incoming frames and drives the socket.io registration
 * sequence.
 */
package com.connectsdk.samsung;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.bosphere.filelogger.FL;
import com.bosphere.filelogger.FLConfig;
import com.connectsdk.samsung.crypto.AES2;
import com.connectsdk.samsung.old.Command;
import com.connectsdk.samsung.old.RequestBuilder;
import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.samsung.struct.str_app_icon_data;
import com.connectsdk.samsung.struct.str_data_guid;
import com.connectsdk.samsung.struct.str_data_init;
import com.connectsdk.samsung.struct.str_ws;
import com.connectsdk.samsung.struct.str_ws_app;
import com.connectsdk.samsung.struct.str_ws_app_icon;
import com.connectsdk.samsung.struct.str_ws_channel_connect;
import com.connectsdk.samsung.struct.str_ws_hj_duid;
import com.connectsdk.samsung.struct.str_ws_hj_response;
import com.connectsdk.samsung.struct.str_ws_hj_response_decrypt;
import com.connectsdk.str_tv;
import com.google.gson.Gson;
import com.elvitec.CommandUniversal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract so that the host supplies the on* callbacks. One instance tracks a single current TV, a
 * single legacy socket and a single WebSocket client at a time.
 */
public abstract class WebSocketSamsung {
    private static final String TAG = "WebSocketSamsung";
    /**
     * Handler on the main looper. Connect results and disconnects are posted through it, and it
     * also schedules the delayed registration requests in onMessage and the delayed command in the
     * one-shot encrypted connect.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Read and connect timeout for the legacy socket, 3000 ms. authenticateOld swaps in the 300000
     * ms (five minute) value only while it waits for the TV's verdict, then restores this one.
     */
    private final int SO_TIMEOUT = 3000;
    private final int SO_AUTHENTICATE_TIMEOUT = 300000;
    /**
     * Reply payloads that authenticateOld compares with Arrays.equals. A payload matching none of
     * the three leaves isAllow as it was.
     */
    private final char ALLOWED[] = new char[]{};
    private final char DENIED[] = new char[]{};
    private final char TIMEOUT[] = new char[]{'e', 0x00};

    /**
     * TV this instance currently talks to. Every connect path sets it. write, isConnect and the
     * message handler read it to get the model code and the per-device preference keys, so write
     * needs it non-null before it is called.
     */
    private str_tv currentTv;

    /**
     * Legacy-path socket and its buffered streams. connectOld() opens them, and they are used by
     * emptyReaderBuffer, authenticateOld and sendOld.
     */
    private BufferedReader in;
    private Socket socket;
    private BufferedWriter out;
    /**
     * Builds the legacy handshake parts and command strings. Each legacy connect recreates it with
     * the caller's name and the TV address; it stays null until one has run.
     */
    private RequestBuilder requestBuilder;
    /**
     * Set by authenticateOld when the TV's reply equals ALLOWED. While it is false, sendOld
     * authenticates again before sending anything.
     */
    private boolean isAllow = false;

    private final Preferences preferences;
    private final Gson gson;

    /**
     * Token and name from the last session-style connect, reused by connectToCurrent. The token is
     * also overwritten when an ms.channel.connect event carries a new one.
     */
    private String currentToken;
    private String currentName;

    /**
     * Resets both preference flags to false, so neither connect (which checks hold) nor
     * connectToCurrent (which checks connect) is blocked by a value still stored in preferences.
     * It then sets up file logging and enables it only when debug is true.
     */
    public WebSocketSamsung(Context context, boolean debug) {
        preferences = new Preferences(context);
        gson = new Gson();
        preferences.setConnect(false);
        preferences.setHold(false);


        // The file logger keeps at most 168 files and at most 1024*1024*32 = 33,554,432 bytes in
        // total.
        FLConfig config = new FLConfig.Builder(context)
                .minLevel(1)
                .logToFile(true)
                .retentionPolicy(1)
                .maxFileCount(168)
                .maxTotalSize(1024L * 1024 * 32)
                .build();
        FL.init(config);
        FL.setEnabled(debug);

        FL.d(TAG, "-------------------");
        FL.d(TAG, "Create");
        FL.d(TAG, "-------------------");
    }

    public void setDebugMode(boolean debug) {
        FL.setEnabled(debug);
    }

    /**
     * Reconnects to the stored TV with the stored token and name. It does nothing while the
     * connect flag is set, which covers both a running attempt and an open session. sendOld relies
     * on disconnect clearing that flag through disconnectOld before it calls here.
     */
    public void connectToCurrent() {
        Log.i(TAG, "connectToCurrent");
        FL.d(TAG, "-------------------");
        FL.d(TAG, "connectToCurrent try...");
        if (!preferences.getConnect()) {
            connect(currentTv, currentToken, currentName);
        } else {
            Log.i(TAG, "Already wait connect");
            FL.d(TAG, "Already wait connect");
        }
        FL.d(TAG, "-------------------");
    }

    /**
     * One-shot variant: connects and then sends command, without changing currentToken or
     * currentName. It returns at once while the hold flag is set. All parsing below runs on the
     * caller's thread, so a bad token throws here rather than in a worker.
     */
    public void connect(str_tv tv, String token, String name, CommandUniversal command) {
        if (preferences.getHold()) {
            FL.d(TAG, "connect: already wait...");
            return;
        }
        // Model-code dispatch. The first group of comparisons selects the legacy TCP path, the
        // second the encrypted socket.io path, and anything else the WebSocket API. The same
        // grouping recurs in the other connect, write, isConnect and onMessage, so a model moved
        // between groups must be moved in all of them.
        String modelCode = UtilsTv.modelId(tv.getDevice().getModelName());
        if (modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("") ||
                modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("")) {
            connectOld(tv, token, name, command);
        } else if (modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("")) {
            // For the encrypted path the token packs two values as key<:>sessionId, and both are
            // saved per device id before connectHJ starts. For example, "abc<:>42" stores key
            // "abc" and session id "42". A token without the separator makes tmp[1] throw
            // ArrayIndexOutOfBoundsException.
            String tmp[] = token.split("<:>");
            String aesKeyTmp = tmp[0];
            String sessionIdTmp = tmp[1];
            preferences.setAesKey(tv.getDeviceListId(), aesKeyTmp);
            preferences.setSessionId(tv.getDeviceListId(), sessionIdTmp);
            connectHJ(tv, token, name, command);
        } else {
            connectNew(tv, token, name, command);
        }
    }

    /**
     * Session variant: remembers token and name for connectToCurrent, and the connection stays
     * open after onConnect until it is closed.
     */
    public void connect(str_tv tv, String token, String name) {
        if (preferences.getHold()) {
            FL.d(TAG, "connect: already wait...");
            return;
        }
        currentToken = token;
        currentName = name;
        String modelCode = UtilsTv.modelId(tv.getDevice().getModelName());
        if (modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("") ||
                modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("")) {
            connectOld(tv, token, name);
        } else if (modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("")) {
            FL.d(TAG, "socket_connect ---------");
            FL.d(TAG, "socket_connect --start--");
            FL.d(TAG, "socket_connect ---------");
            FL.d(TAG, "socket_connect " + tv.getName() + " | " + tv.getDeviceListId());

            // tmp[0] must be the Base64 AES key that the request builders and onMessage decode,
            // and tmp[1] a decimal session id, because they read it back with Integer.parseInt.
            String tmp[] = token.split("<:>");
            String aesKeyTmp = tmp[0];
            String sessionIdTmp = tmp[1];

            FL.d(TAG, "socket_connect sessionId: " + sessionIdTmp);

            preferences.setAesKey(tv.getDeviceListId(), aesKeyTmp);
            preferences.setSessionId(tv.getDeviceListId(), sessionIdTmp);

            connectHJ(tv, token, name);
        } else {
            connectNew(tv, token, name);
        }
    }

    /**
     * Sets both flags before the thread starts, so a second connect issued meanwhile returns early
     * at the hold check. The thread clears them again at its end.
     */
    private void connectHJ(str_tv tv, String token, String name, CommandUniversal command) {
        this.currentTv = tv;

        preferences.setConnect(true);
        preferences.setHold(true);

        new Thread(() -> {
            try {
                // Closes a client left over from an earlier session before the shared field is
                // replaced.
                if (client != null) {
                    client.closeBlocking();
                    client.close();
                }

                OkHttpClient okClient = new OkHttpClient();

                String ipTV = tv.getIpConnect();
                // Asks the TV's HTTP service on port 8000 to start the companion app. Any failure
                // is swallowed, and the flow goes on to the socket.io handshake regardless.
                String urlStartService = "http://" + ipTV + ":8000/common/1.0.0/service/startService?appID=com.samsung.companion";
                try {
                    Request requestStartService = new Request.Builder().url(urlStartService).get().build();
                    okClient.newCall(requestStartService).execute().close();
                } catch (Exception e) {

                }

                // socket.io handshake request; the t parameter is the current time in
                // milliseconds, making each URL distinct.
                String urlRequestTV = "http://" + ipTV + ":8000/socket.io/1/?t=" + System.currentTimeMillis();

                Request requestTV = new Request.Builder().url(urlRequestTV).get().build();
                Response responseTV = okClient.newCall(requestTV).execute();
                String bodyTv = responseTV.body().string();

                // The handshake body is colon-separated with the session id first. For example, a
                // body "abc123:60:60:websocket" gives handshake0 "abc123" and the socket path
                // ip:8000/socket.io/1/websocket/abc123.
                String tmp[] = bodyTv.split(":");
                String handshake0 = tmp[0];

                String pathWs = ipTV + ":8000/socket.io/1/websocket/" + handshake0;

                String ws = "" + pathWs;

                client = new WebSocketTvClient(new URI(ws));
                client.connectBlocking();
                // onConnect is posted after connectBlocking returns, whatever its result.
                handler.post(() -> {
                    onConnect(currentTv);
                });

                BufferedReader wait = new BufferedReader(new InputStreamReader(System.in));
                // The command goes out 1000 ms later from the main thread, with closeSocket true.
                // This gives onMessage time to join the companion endpoint and request the DUID,
                // which is sent 400 ms after the join. If no DUID is stored by then, write logs
                // and drops the command.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WebSocketSamsung.this.write(command, true);
                    }
                }, 1000);

                // The flags are set again after connecting, because other calls such as setHold or
                // disconnectOld may have cleared them since the thread started.
                preferences.setConnect(true);
                preferences.setHold(true);

                // Keeps this worker thread here while the socket is open, so the close,
                // onDisconnect and flag reset below only run once the session ends.
                while (client.isOpen()) {
                    wait.readLine();
                }

                if (client != null) {
                    client.closeBlocking();
                    client.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached after both normal completion and a caught exception. onDisconnect is posted
            // and both flags are cleared, so the next connect can proceed.
            handler.post(() -> {
                onDisconnect();
            });
            preferences.setConnect(false);
            preferences.setHold(false);
        }).start();
    }

    /**
     * Same handshake as the one-shot variant, but it logs each HTTP response and queues no
     * command. The session then stays open until the TV or disconnect closes it.
     */
    private void connectHJ(str_tv tv, String token, String name) {
        currentTv = tv;

        preferences.setConnect(true);
        preferences.setHold(true);

        new Thread(() -> {
            try {
                if (client != null) {
                    client.closeBlocking();
                    client.close();
                }
                if (tv == null) {
                    FL.d(TAG, "socket_connect tv: null");
                    return;
                }
                FL.d(TAG, "socket_connect tv: " + tv.toString());
                OkHttpClient okClient = new OkHttpClient();

                String ipTV = tv.getIpConnect();
                String urlStartService = "http://" + ipTV + ":8000/common/1.0.0/service/startService?appID=com.samsung.companion";
                try {
                    FL.d(TAG, "socket_connect >> " + urlStartService);
                    Request requestStartService = new Request.Builder().url(urlStartService).get().build();
                    Response responseStartService = okClient.newCall(requestStartService).execute();
                    int responseCodeStartService = responseStartService.code();
                    // Both branches only log. The response code does not change the flow, and a
                    // failure while reading the body just skips the log line.
                    if (responseCodeStartService == 200) {
                        FL.d(TAG, "socket_connect << [" + responseCodeStartService + "]" + responseStartService.body().string());
                    } else {
                        try {
                            FL.d(TAG, "socket_connect << [" + responseCodeStartService + "]" + responseStartService.body().string());
                        } catch (Exception e) {

                        }
                    }
                } catch (Exception e) {
                    FL.d(TAG, "socket_connect skip: service/startService");
                }

                String urlRequestTV = "http://" + ipTV + ":8000/socket.io/1/?t=" + System.currentTimeMillis();

                FL.d("socket_connect", ">> " + urlRequestTV);

                Request requestTV = new Request.Builder().url(urlRequestTV).get().build();
                Response responseTV = okClient.newCall(requestTV).execute();
                int responseCodeTV = responseTV.code();
                String bodyTv = responseTV.body().string();

                // A non-200 reply is still parsed below, so whatever text came back is split as if
                // it were a handshake.
                if (responseCodeTV == 200) {
                    FL.d(TAG, "socket_connect << [" + responseCodeTV + "]" + bodyTv);
                } else {
                    try {
                        FL.d(TAG, "socket_connect << [" + responseCodeTV + "]" + bodyTv);
                    } catch (Exception e) {

                    }
                }

                String tmp[] = bodyTv.split(":");
                String handshake0 = tmp[0];

                FL.d(TAG, "socket_connect handshake0: " + tmp[0]);

                String pathWs = ipTV + ":8000/socket.io/1/websocket/" + handshake0;

                String ws = "" + pathWs;

                FL.d(TAG, "socket_connect ws: " + ws);

                client = new WebSocketTvClient(new URI(ws));
                client.connectBlocking();

                FL.d(TAG, "socket_connect ---------");
                FL.d(TAG, "socket_connect ---DONE--");
                FL.d(TAG, "socket_connect ---------");

                handler.post(() -> {
                    onConnect(currentTv);
                });

                BufferedReader wait = new BufferedReader(new InputStreamReader(System.in));
                preferences.setConnect(true);
                preferences.setHold(true);

                while (client.isOpen()) {
                    wait.readLine();
                }

                FL.d(TAG, "socket_connect ---------");
                FL.d(TAG, "socket_connect ---CLOSE--");
                FL.d(TAG, "socket_connect ---------");

                if (client != null) {
                    client.closeBlocking();
                    client.close();
                }

            } catch (Exception e) {
                e.printStackTrace();

                FL.d(TAG, "socket_connect ---------");
                FL.d(TAG, "socket_connect error: " + e.getMessage());
                FL.d(TAG, "socket_connect ---------");
            }

            handler.post(() -> {
                onDisconnect();
            });
            preferences.setConnect(false);
            preferences.setHold(false);
        }).start();
    }

    /**
     * Sets the hold flag directly. This is the only flag the connect overloads check, so clearing
     * it lets a new connect start even while a worker thread is still running.
     */
    public void setHold(boolean hold){
        preferences.setHold(hold);
    }

    /**
     * Builds the remote-control WebSocket URL. The client name is Base64-encoded and then
     * URL-encoded for the query string. For example, "TV" becomes "VFY=" plus the trailing newline
     * that Base64.DEFAULT appends, which URLEncoder turns into "VFY%3D%0A".
     */
    private void connectNew(str_tv tv, String token, String name) {
        FL.d(TAG, "connectNew " + tv.getName());
        preferences.setConnect(true);
        preferences.setHold(true);
        new Thread(() -> {
            try {
                currentTv = tv;
                String nameBase64 = Base64.encodeToString(name.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                String encodedName = URLEncoder.encode(nameBase64, Xml.Encoding.UTF_8.name());

                // A previous client is closed first, and the thread waits 1000 ms before opening
                // the new one on the same shared field.
                if (client != null) {
                    client.closeBlocking();
                    client.close();
                    Thread.sleep(1000);
                }

                String ipTV = tv.getIpConnect();

                // Devices without token-auth support use port 8001 with the library's default
                // socket. Token-auth devices use port 8002 with an SSL socket, and the token is
                // added only when one is known. A first connection without a token can then
                // receive one in an ms.channel.connect event.
                if (!tv.getSamsungTv().getDevice().isTokenAuthSupport()) {
                    String ws = "" + ipTV + ":8001/api/v2/channels/samsung.remote.control?name=" + encodedName;
                    FL.d(TAG, "url " + ws);
                    client = new WebSocketTvClient(new URI(ws));
                    // The library pings the TV and drops the connection when no pong arrives
                    // within 15 seconds; address reuse lets the local socket bind again right
                    // after a close.
                    client.setConnectionLostTimeout(15);
                    client.setReuseAddr(true);
                    Log.i(TAG, "url: " + ws);
                } else {
                    String ws;
                    if(token.length() == 0) {
                        ws = "" + ipTV + ":8002/api/v2/channels/samsung.remote.control?name=" + encodedName;
                    } else {
                        ws = "" + ipTV + ":8002/api/v2/channels/samsung.remote.control?name=" + encodedName + "&token=" + token;
                    }
                    Log.i(TAG, "url: " + ws);
                    FL.d(TAG, "url " + ws);
                    client = new WebSocketTvClient(new URI(ws));
                    client.setConnectionLostTimeout(15);
                    client.setReuseAddr(true);
                    SSLContext sslcontext = SSLContext.getInstance("");
                    sslcontext.init(null, new TrustManager[]{new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] arg0, String arg1) {

                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] arg0, String arg1) {

                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }}, new SecureRandom());
                    SSLSocketFactory factory = sslcontext.getSocketFactory();
                    // setSocket has to happen before connectBlocking, so that the client uses this
                    // SSL socket for port 8002 instead of opening its own.
                    client.setSocket(factory.createSocket());
                }
                client.connectBlocking();
                handler.post(() -> {
                    onConnect(currentTv);
                });
                // Only this session variant posts onApiWorks, and it posts it after onConnect.
                handler.post(() -> {
                    onApiWorks(currentTv);
                });

                // Like the other connect threads, this one stays in the loop below while the
                // socket is open, and cleans up after it.
                BufferedReader wait = new BufferedReader(new InputStreamReader(System.in));

                preferences.setConnect(true);
                preferences.setHold(true);

                while (client.isOpen()) {
                    wait.readLine();
                }

                if (client != null) {
                    client.closeBlocking();
                    client.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                FL.d(TAG, "Exception " + e.getMessage());
            } catch (AssertionError e) {
                e.printStackTrace();
                FL.d(TAG, "AssertionError " + e.getMessage());
            }
            handler.post(() -> {
                onDisconnect();
            });
            preferences.setConnect(false);
            preferences.setHold(false);
        }).start();
    }

    /**
     * One-shot WebSocket variant: it sends command right after connecting, with closeSocket true.
     * write itself then posts onDisconnect and calls disconnect, so this thread only clears the
     * flags at the end. It also accepts a null token, which it treats like an empty one.
     */
    private void connectNew(str_tv tv, String token, String name, CommandUniversal command) {
        preferences.setConnect(true);
        preferences.setHold(true);
        new Thread(() -> {
            try {
                currentTv = tv;
                String nameBase64 = Base64.encodeToString(name.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
                String encodedName = URLEncoder.encode(nameBase64, Xml.Encoding.UTF_8.name());

                String ipTV = tv.getIpConnect();

                if (!tv.getSamsungTv().getDevice().isTokenAuthSupport()) {
                    String ws = "" + ipTV + ":8001/api/v2/channels/samsung.remote.control?name=" + encodedName;

                    client = new WebSocketTvClient(new URI(ws));
                    client.setReuseAddr(true);

                } else {
                    String ws;

                    if (token == null || token.length() == 0) {
                        ws = "" + ipTV + ":8002/api/v2/channels/samsung.remote.control?name=" + encodedName;
                    } else {
                        ws = "" + ipTV + ":8002/api/v2/channels/samsung.remote.control?name=" + encodedName + "&token=" + token;
                    }

                    client = new WebSocketTvClient(new URI(ws));
                    client.setReuseAddr(true);

                    SSLContext sslcontext = SSLContext.getInstance("");
                    sslcontext.init(null, new TrustManager[]{new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] arg0, String arg1) {

                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] arg0, String arg1) {

                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }}, new SecureRandom());
                    SSLSocketFactory factory = sslcontext.getSocketFactory();

                    client.setSocket(factory.createSocket());
                }
                client.connectBlocking();

                handler.post(() -> {
                    onConnect(currentTv);
                });

                BufferedReader wait = new BufferedReader(new InputStreamReader(System.in));

                // Called on this worker thread right after connectBlocking. write starts its own
                // thread for the actual send.
                WebSocketSamsung.this.write(command, true);

                preferences.setConnect(true);
                preferences.setHold(true);

                while (client.isOpen()) {
                    wait.readLine();
                }

                if (client != null) {
                    client.closeBlocking();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            preferences.setConnect(false);
            preferences.setHold(false);
        }).start();
    }

    /**
     * Sends a raw text frame on a new thread. The client is checked both before and inside the
     * thread, because the shared field can be closed or set to null in between. onMessage uses
     * this to answer socket.io control frames.
     */
    public void write(String cmd) {
        if (client != null && client.isOpen()) {
            new Thread(() -> {
                try {
                    if (client == null || !client.isOpen()) {
                        return;
                    }
                    client.send(cmd);
                    Log.i(TAG, "--> | " + cmd);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Convenience entry that logs the key and sends it with closeSocket false, so the connection
     * stays open afterwards.
     */
    public void write(CommandUniversal cmd) {
        FL.d("app", "key to send: " + cmd.getCommand());
        write(cmd, false);
    }

    /**
     * Dispatches on the current TV's model code, the same way connect does. With closeSocket true,
     * the encrypted and WebSocket branches post onDisconnect and call disconnect after sending.
     * The legacy branch ignores closeSocket.
     */
    public void write(CommandUniversal command, boolean closeSocket) {
        String modelCode = UtilsTv.modelId(currentTv.getDevice().getModelName());
        if (modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("") ||
                modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("")) {
            new Thread(() -> {
                try {
                    // Legacy mapping: KEY_POWER is sent as the legacy KEY_POWEROFF command, and
                    // every other key goes through RequestBuilder.getCommandString with the
                    // CommandUniversal itself.
                    if (command == CommandUniversal.KEY_POWER) {
                        sendOld(requestBuilder.getCommandString(Command.KEY_POWEROFF));
                    } else {
                        sendOld(requestBuilder.getCommandString(command));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }).start();
        } else if (modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("")) {
            if (client == null || !client.isOpen()) {
                return;
            }
            new Thread(() -> {
                try {
                    if (client == null || !client.isOpen()) {
                        return;
                    }

                    // On the encrypted path both KEY_POWER and KEY_POWEROFF run one fixed
                    // sequence: join the companion endpoint, wait 350 ms, send encrypted
                    // KEY_POWER, wait 350 + 2000 ms, join again, wait 350 ms, send encrypted
                    // KEY_POWEROFF, wait 350 ms. That adds up to 3400 ms of sleeps on this thread.
                    if (command == CommandUniversal.KEY_POWER || command == CommandUniversal.KEY_POWEROFF) {
                        String cmd = "1::/com.samsung.companion";
                        client.send(cmd);
                        Log.i(TAG, "--> | " + cmd);
                        FL.d("cmd_send", cmd);

                        Thread.sleep(350);

                        String DUID = preferences.getDuid(currentTv.getDeviceListId());
                        String sessionID = preferences.getSessionId(currentTv.getDeviceListId());
                        String aesKey = preferences.getAesKey(currentTv.getDeviceListId());

                        // A DUID exists only after onMessage has decrypted the GetDUID reply.
                        // Without one the command is dropped with a log line, and the return also
                        // skips the closeSocket handling below.
                        if (DUID == null || DUID.length() == 0) {
                            FL.d("cmd_send", "!!!!!!!!!!!!!!!duid id empty!!!!!!!!!!!!!!!");
                            return;
                        }

                        String cmd_send = Command.KEY_POWER.getCommandJH(DUID, aesKey, sessionID);
                        client.send(cmd_send);
                        Log.i(TAG, "--> | " + cmd_send);
                        FL.d("cmd_send", cmd_send);


                        Thread.sleep(350);

                        Thread.sleep(2000);

                        String cmd1 = "1::/com.samsung.companion";
                        client.send(cmd1);
                        Log.i(TAG, "--> | " + cmd1);
                        FL.d("cmd_send", cmd1);


                        Thread.sleep(350);

                        String poweroff_cmd = Command.KEY_POWEROFF.getCommandJH(DUID, aesKey, sessionID);
                        client.send(poweroff_cmd);
                        Log.i(TAG, "--> | " + poweroff_cmd);
                        FL.d(TAG, "cmd_send: " + poweroff_cmd);

                        Thread.sleep(350);

                    } else {

                        // Every other key is a single frame, encrypted by getCommandJH from the
                        // stored DUID, AES key and session id.
                        String DUID = preferences.getDuid(currentTv.getDeviceListId());
                        String sessionID = preferences.getSessionId(currentTv.getDeviceListId());
                        String aesKey = preferences.getAesKey(currentTv.getDeviceListId());

                        if (DUID == null || DUID.length() == 0) {
                            FL.d("cmd_send", "!!!!!!!!!!!!!!!duid id empty!!!!!!!!!!!!!!!");
                            return;
                        }

                        String cmd_send = command.getCommandJH(DUID, aesKey, sessionID);
                        client.send(cmd_send);
                        Log.i(TAG, "--> | " + cmd_send);
                        FL.d(TAG, "cmd_send: " + cmd_send);
                    }
                    if (closeSocket) {
                        handler.post(() -> {
                            onDisconnect();
                        });
                        disconnect();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    FL.d("cmd_send", "-----------");
                    FL.d("cmd_send", "error: " + e.getMessage());
                    FL.d("cmd_send", "-----------");
                }
            }).start();
        } else {

            if (client == null || !client.isOpen()) {
                return;
            }
            new Thread(() -> {
                try {
                    if (client == null || !client.isOpen()) {
                        return;
                    }
                    // Hard reboot holds power: it sends a press frame, waits 5500 ms and sends a
                    // release. KEY_POWER_LONG below does the same with a 3500 ms hold.
                    if (command == CommandUniversal.KEY_POWER_HARD_REBOOT) {
                        FL.d(TAG, "cmd " + CommandUniversal.KEY_POWER_HARD_REBOOT.getCommand());
                        Log.i(TAG, "cmd | " + CommandUniversal.KEY_POWER_HARD_REBOOT.getCommand());

                        client.send(CommandUniversal.KEY_POWER.getCommandNewPress());
                        FL.d(TAG, "--> | " + CommandUniversal.KEY_POWER.getCommandNewPress());
                        Log.i(TAG, "--> | " + CommandUniversal.KEY_POWER.getCommandNewPress());

                        Thread.sleep(5500);

                        client.send(CommandUniversal.KEY_POWER.getCommandNewRelease());
                        FL.d(TAG, "--> | " + CommandUniversal.KEY_POWER.getCommandNewRelease());
                        Log.i(TAG, "--> | " + CommandUniversal.KEY_POWER.getCommandNewRelease());
                    } else if (command == CommandUniversal.KEY_POWER_LONG) {
                        FL.d(TAG, "cmd | " + CommandUniversal.KEY_POWER_LONG.getCommand());
                        Log.i(TAG, "cmd | " + CommandUniversal.KEY_POWER_LONG.getCommand());

                        client.send(CommandUniversal.KEY_POWER.getCommandNewPress());
                        FL.d(TAG, "--> | " + CommandUniversal.KEY_POWER.getCommandNewPress());
                        Log.i(TAG, "--> | " + CommandUniversal.KEY_POWER.getCommandNewPress());

                        Thread.sleep(3500);

                        client.send(CommandUniversal.KEY_POWER.getCommandNewRelease());
                        FL.d(TAG, "--> | " + CommandUniversal.KEY_POWER.getCommandNewRelease());
                        Log.i(TAG, "--> | " + CommandUniversal.KEY_POWER.getCommandNewRelease());
                    } else if (command == CommandUniversal.KEY_POWEROFF) {

                        client.send(CommandUniversal.KEY_POWER.getCommandNew());
                        FL.d(TAG, "--> | " + CommandUniversal.KEY_POWER.getCommandNew());
                        Log.i(TAG, "--> | " + CommandUniversal.KEY_POWER.getCommandNew());

                    } else if (command == CommandUniversal.KEY_WIDGET_POWER) {
                        if (currentTv.getSamsungTv().getDevice().isFrameTVSupport()) {
                            client.send(CommandUniversal.KEY_POWER.getCommandNewPress());
                            FL.d(TAG, "from widget --> | " + CommandUniversal.KEY_POWER.getCommandNewPress());
                            Log.i(TAG, "from widget --> | " + CommandUniversal.KEY_POWER.getCommandNewPress());
                        } else {
                            client.send(CommandUniversal.KEY_POWER.getCommandNew());
                            FL.d(TAG, "from widget --> | " + CommandUniversal.KEY_POWER.getCommandNew());
                            Log.i(TAG, "from widget --> | " + CommandUniversal.KEY_POWER.getCommandNew());
                        }
                    } else if (command == CommandUniversal.KEY_WIDGET_POWER_LONG) {
                        if (currentTv.getSamsungTv().getDevice().isFrameTVSupport()) {
                            client.send(CommandUniversal.KEY_POWER.getCommandNew());
                            FL.d(TAG, "from widget --> | " + CommandUniversal.KEY_POWER.getCommandNew());
                            Log.i(TAG, "from widget --> | " + CommandUniversal.KEY_POWER.getCommandNew());
                        } else {
                            client.send(CommandUniversal.KEY_POWER.getCommandNewPress());
                            FL.d(TAG, "from widget --> | " + CommandUniversal.KEY_POWER.getCommandNewPress());
                            Log.i(TAG, "from widget --> | " + CommandUniversal.KEY_POWER.getCommandNewPress());
                        }
                    } else {
                        // Any other key is sent as the one frame its getCommandNew builds.
                        client.send(command.getCommandNew());
                        FL.d(TAG, "--> | " + command.getCommandNew());
                        Log.i(TAG, "--> | " + command.getCommandNew());
                    }
                    if (closeSocket) {
                        handler.post(() -> {
                            onDisconnect();
                        });
                        disconnect();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * For TVs in the legacy group the answer comes from the TCP socket's state. For every other
     * TV, and when no TV is set, it is the stored connect flag, which becomes true when an attempt
     * starts, before the socket is open.
     */
    public boolean isConnect() {
        if (currentTv != null) {
            String modelCode = UtilsTv.modelId(currentTv.getDevice().getModelName());
            if (modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("") ||
                    modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("")) {
                return socket != null && socket.isConnected();
            }
        }

        return preferences.getConnect();
    }

    /**
     * Reports the WebSocket's own state, independent of the preference flag, and false when there
     * is no client.
     */
    public boolean isConnectWs() {
        if (client == null) {
            return false;
        } else {
            return client.isOpen();
        }
    }

    /**
     * Closes both transports: first the legacy socket through disconnectOld, which also clears the
     * connect flag, then the WebSocket. The client field is set to null only when the client was
     * not already closed. The hold flag is not touched here.
     */
    public void disconnect() {
        FL.d(TAG, "-----------");
        FL.d(TAG, "---disconnect---");
        FL.d(TAG, "-----------");
        try {
            disconnectOld();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (client != null) {
            if (!client.isClosed()) {
                try {
                    client.close();
                    client = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the encrypted registerPush request for the RemoteControl event. The JSON from
     * str_data_init is AES-ECB encrypted with the stored Base64 key. The ciphertext goes out as a
     * bracketed list of unsigned byte values, inside a socket.io event frame on the companion
     * endpoint.
     */
    private void getInitialize() {
        try {
            Gson g = new Gson();

            FL.d("init", "-----------");
            FL.d("init", "---start---");
            FL.d("init", "-----------");

            String jData = g.toJson(new str_data_init("", "RemoteControl"));
            FL.d("init", "jData: " + jData);

            String sessionID = preferences.getSessionId(currentTv.getDeviceListId());
            byte[] encryptData = AES2.encryptECBv2(Base64.decode(preferences.getAesKey(currentTv.getDeviceListId()), Base64.DEFAULT), jData, "AES/ECB/PKCS5Padding");

            // Java bytes are signed, so negative values are shifted into 0..255: byte -1 becomes
            // 255, and -128 becomes 128.
            int dateInt[] = new int[encryptData.length];
            for (int a = 0; a < encryptData.length; a++) {
                dateInt[a] = encryptData[a];
                if (encryptData[a] < 0) {
                    dateInt[a] = 256 + encryptData[a];
                }
            }
            // The stored session id must be a decimal integer string. Otherwise parseInt throws,
            // and the catch logs the error without sending.
            int sessionIdNumber = Integer.parseInt(sessionID);
            StringBuilder s = new StringBuilder("[");

            // Joins all values but the last with commas, then appends the last one and the closing
            // bracket. For example, bytes {12, -3} give "[12,253]".
            for (int a = 0; a < dateInt.length - 1; a++) {
                s.append(dateInt[a]).append(",");
            }

            s.append(dateInt[dateInt.length - 1]).append("]");

            JSONObject json = new JSONObject();
            json.put("Session_Id", sessionIdNumber);
            json.put("body", s.toString());

            JSONArray args = new JSONArray();
            args.put(json);

            JSONObject result = new JSONObject();
            result.put("name", "registerPush");
            result.put("args", args);

            // "5::/endpoint:json" is the socket.io event frame format, and the TV replies with 5::
            // frames that onMessage decrypts.
            String push = "5::/com.samsung.companion:" + result.toString();
            FL.d("init", "json: " + push);
            client.send(push);
            FL.d("init", "---SEND---");
            FL.d("init", "-----------");
        } catch (Exception e) {
            FL.d("init", "-----------");
            FL.d("init", "error: " + e.getMessage());
            FL.d("init", "-----------");
        }
    }

    /**
     * Identical to getInitialize except that it registers for the SecondTv event. onMessage calls
     * it 200 ms after getInitialize.
     */
    private void getSecondTv() {
        try {
            Gson g = new Gson();

            FL.d("secondTv", "-----------");
            FL.d("secondTv", "---start---");
            FL.d("secondTv", "-----------");

            String jData = g.toJson(new str_data_init("", "SecondTv"));
            FL.d("secondTv", "jData: " + jData);

            String sessionID = preferences.getSessionId(currentTv.getDeviceListId());
            byte[] encryptData = AES2.encryptECBv2(Base64.decode(preferences.getAesKey(currentTv.getDeviceListId()), Base64.DEFAULT), jData, "AES/ECB/PKCS5Padding");

            int dateInt[] = new int[encryptData.length];
            for (int a = 0; a < encryptData.length; a++) {
                dateInt[a] = encryptData[a];
                if (encryptData[a] < 0) {
                    dateInt[a] = 256 + encryptData[a];
                }
            }

            int sessionIdNumber = Integer.parseInt(sessionID);

            StringBuilder s = new StringBuilder("[");

            for (int a = 0; a < dateInt.length - 1; a++) {
                s.append(dateInt[a]).append(",");
            }

            s.append(dateInt[dateInt.length - 1]).append("]");

            JSONObject json = new JSONObject();
            json.put("Session_Id", sessionIdNumber);
            json.put("body", s.toString());

            JSONArray args = new JSONArray();
            args.put(json);

            JSONObject result = new JSONObject();
            result.put("name", "registerPush");
            result.put("args", args);

            String push = "5::/com.samsung.companion:" + result.toString();
            FL.d("secondTv", "json: " + push);
            client.send(push);
            FL.d("secondTv", "---SEND---");
            FL.d("secondTv", "-----------");
        } catch (Exception e) {
            FL.d("secondTv", "-----------");
            FL.d("secondTv", "error: " + e.getMessage());
            FL.d("secondTv", "-----------");
        }
    }

    /**
     * Same encryption and framing, but with a str_data_guid payload and the callCommon event name.
     * onMessage stores the decrypted NNavi GetDUID reply as the device's DUID, which write needs
     * for every encrypted command.
     */
    private void GetDUID() {
        try {
            Gson g = new Gson();
            FL.d("GetDUID", "-----------");
            FL.d("GetDUID", "---start---");
            FL.d("GetDUID", "-----------");
            String jData = g.toJson(new str_data_guid());
            FL.d("GetDUID", "jData: " + jData);

            String sessionID = preferences.getSessionId(currentTv.getDeviceListId());
            byte[] encryptData = AES2.encryptECBv2(Base64.decode(preferences.getAesKey(currentTv.getDeviceListId()), Base64.DEFAULT), jData, "AES/ECB/PKCS5Padding");

            int dateInt[] = new int[encryptData.length];
            for (int a = 0; a < encryptData.length; a++) {
                dateInt[a] = encryptData[a];
                if (encryptData[a] < 0) {
                    dateInt[a] = 256 + encryptData[a];
                }
            }

            int sessionIdNumber = Integer.parseInt(sessionID);
            StringBuilder s = new StringBuilder("[");

            for (int a = 0; a < dateInt.length - 1; a++) {
                s.append(dateInt[a]).append(",");
            }

            s.append(dateInt[dateInt.length - 1]).append("]");

            JSONObject json = new JSONObject();
            json.put("Session_Id", sessionIdNumber);
            json.put("body", s.toString());

            JSONArray args = new JSONArray();
            args.put(json);

            JSONObject result = new JSONObject();
            result.put("name", "callCommon");
            result.put("args", args);

            String push = "5::/com.samsung.companion:" + result.toString();
            FL.d("GetDUID", "json: " + push);
            client.send(push);
            FL.d("GetDUID", "---SEND---");
            FL.d("GetDUID", "-----------");
        } catch (Exception e) {
            e.printStackTrace();
            FL.d("GetDUID", "-----------");
            FL.d("GetDUID", "error: " + e.getMessage());
            FL.d("GetDUID", "-----------");
        }
    }

    /**
     * Opens the legacy TCP link to port 55000 with a 3 s connect timeout, wraps its streams with
     * the platform default charset, and sets the connect flag. currentTv must be set before this
     * is called.
     */
    private void connectOld() throws IOException {
        final InetSocketAddress remoteAddr = new InetSocketAddress(currentTv.getIpConnect(), 55000);
        Log.i(TAG, "connecting... ");
        socket = new Socket();
        socket.setSoTimeout(SO_TIMEOUT);
        socket.connect(remoteAddr, SO_TIMEOUT);
        out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

        Log.i(TAG, "connected");
        preferences.setConnect(true);
    }

    /**
     * Reads and discards whatever the TV has already sent, one framed message at a time, so that
     * authenticateOld reads the reply to its own request rather than an older message.
     */
    private void emptyReaderBuffer(Reader reader) throws IOException {
        Log.i(TAG, "Emptying reader buffer.");
        while (reader.ready()) {
            readMessage(reader);
        }
    }

    /**
     * Reads one framed message and returns only its payload. The sender string is decoded just for
     * the log line. A -1 first char means the TV has closed the stream, and it is reported as an
     * IOException.
     */
    private char[] readMessage(Reader reader) throws IOException {

        // message layout: first byte, sender string, payload

        int firstByte = reader.read();
        if (firstByte == -1) {
            throw new IOException("End of stream has been reached (TV could have powered off).");
        }
        String sender = new String(readCharArray(reader));

        char payload[] = readCharArray(reader);

        Log.i(TAG, "Message: first byte: " + Integer.toHexString(firstByte) + ", response: " + sender + ", payload: " + readable(payload));
        return payload;
    }

    /**
     * Formats the payload as space-separated hex for logging. For example, chars {0x41, 0x0A} give
     * "41 a".
     */
    private String readable(char[] payload) {
        String s = Integer.toHexString(payload[0]);
        for (int i = 1; i < payload.length; i++) {
            s = s + " " + Integer.toHexString(payload[i]);
        }
        return s;
    }

    /**
     * Closes the legacy socket when it is connected, and clears the connect flag in every case.
     * Because disconnect calls this first, WebSocket sessions have their flag cleared here too.
     */
    private void disconnectOld() throws IOException {
        if (socket != null && socket.isConnected()) {
            Log.i(TAG, "closing... ");
            socket.close();
            Log.i(TAG, "closed");
        }
        preferences.setConnect(false);
        FL.d("disconnectOld", "disconnected");
    }

    /**
     * Reads a length-prefixed field: the first char is the length and the next is skipped. The
     * loop then repeats reads until that many chars have arrived, because Reader.read may return
     * fewer than requested. For example, length 3 followed by a skipped char and 'a','b','c'
     * yields {'a','b','c'}.
     */
    private char[] readCharArray(Reader reader) throws IOException {
        int length = reader.read();
        reader.read(); // skip the byte after the length
        if (length == -1) throw new IOException("End of stream has been reached (TV could have powered off).");
        char[] charArray = new char[length];
        for (int read = 0, n; read < length; read += n) {
            if ((n = reader.read(charArray, read, length - read)) == -1) throw new IOException("End of stream has been reached.");
        }
        return charArray;
    }

    /**
     * Used only by authenticateOld, so the waiting here runs under the long authentication
     * timeout.
     */
    private char[] readRelevantMessage(Reader reader) throws IOException {

        char[] message = readMessage(reader);

        // skip messages whose payload starts with a newline
        while (message[0] == '\n') {
            Log.i(TAG, "Message is not relevant, waiting for new message.");
            message = readMessage(reader);
        }
        return message;
    }

    /**
     * Drains old input, then writes both handshake parts from RequestBuilder and flushes them
     * together. The read waits up to five minutes for the verdict. If the read times out, the
     * SocketTimeoutException reaches the caller before the 3 s timeout is restored.
     */
    public void authenticateOld() throws IOException {
        FL.d("authenticateOld", "");
        emptyReaderBuffer(in);

        String firstPart = requestBuilder.getFirstPart();
        writeString(out, firstPart);
        Log.i(TAG, firstPart);

        String secondPart = requestBuilder.getSecondPart();
        writeString(out, secondPart);
        Log.i(TAG, secondPart);

        out.flush();

        socket.setSoTimeout(SO_AUTHENTICATE_TIMEOUT);
        char[] payload = readRelevantMessage(in);
        socket.setSoTimeout(SO_TIMEOUT);

        // Only an exact match with ALLOWED grants access. DENIED and TIMEOUT clear isAllow, and
        // any other payload leaves it as it was.
        if (Arrays.equals(payload, ALLOWED)) {
            FL.d("authenticateOld", "ALLOWED");
            Log.i(TAG, "Authentication response: access granted.");
            isAllow = true;
        } else if (Arrays.equals(payload, DENIED)) {
            FL.d("authenticateOld", "DENIED");
            Log.i(TAG, "Authentication response: access denied.");
            isAllow = false;
        } else if (Arrays.equals(payload, TIMEOUT)) {
            FL.d("authenticateOld", "TIMEOUT");
            Log.i(TAG, "Authentication response: timeout.");
            isAllow = false;
        }
    }

    /**
     * Authenticates lazily: when isAllow is false it runs authenticateOld, and returns silently
     * unless access was granted. Each command is written as the second handshake part followed by
     * the command string, then flushed once. On an IOException both transports are torn down and
     * connectToCurrent reconnects with the stored token and name, because disconnectOld has
     * cleared the connect flag.
     */
    private void sendOld(String command) {
        try {
            if (!isAllow) {
                FL.d("sendOld", "AUTH needed");
                authenticateOld();
                if (!isAllow) return;
            }
            FL.d("sendOld", "");
            String secondPart = requestBuilder.getSecondPart();
            Log.i(TAG, secondPart);
            writeString(out, secondPart);

            Log.i(TAG, command);
            writeString(out, command);

            out.flush();
            FL.d("sendOld", "done");
        } catch (IOException e) {
            Log.e(TAG, "network exception", e);
            disconnect();
            connectToCurrent();
        }
    }

    /**
     * Writes without flushing; callers flush once after writing every part, so the parts go out
     * together.
     */
    private void writeString(Writer writer, String string) throws IOException {
        writer.write(string);
    }

    /**
     * Legacy-only entry points that skip the model-code dispatch. They need requestBuilder, so a
     * legacy connect must have run first.
     */
    public void sendCommand(Command command) {
        sendOld(requestBuilder.getCommandString(command));
    }

    public void sendText(String text) {
        sendOld(requestBuilder.getTextString(text));
    }

    /**
     * isConnect then falls back to the stored connect flag. write needs setCurrentTv or a connect
     * before it is called again.
     */
    public void clearCurrentTv() {
        this.currentTv = null;
    }

    public str_tv getCurrentTv() {
        return currentTv;
    }

    /**
     * Shared WebSocket for the encrypted and API paths. Each connect thread replaces it, and
     * write, disconnect and isConnectWs read it from other threads.
     */
    private WebSocketTvClient client;


    /**
     * One-shot legacy path: disconnects, connects, authenticates and sends one command with the
     * same KEY_POWER mapping as write. It then calls onDisconnect directly on this worker thread,
     * without the handler. The socket itself is not closed here.
     */
    private void connectOld(str_tv tv, String token, String name, CommandUniversal command) {
        new Thread(() -> {
            try {
                disconnect();

                currentTv = tv;
                // RequestBuilder receives a fixed application label, the caller's name and the TV
                // address.
                requestBuilder = new RequestBuilder("Elvitec", name, tv.getIpConnect());
                connectOld();
                authenticateOld();

                if (command == CommandUniversal.KEY_POWER) {
                    sendOld(requestBuilder.getCommandString(Command.KEY_POWEROFF));
                } else {
                    sendOld(requestBuilder.getCommandString(command));
                }
                onDisconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Session legacy path: tears down any previous link, then connects and authenticates on a
     * worker thread before posting onConnect. Failures are only printed, so no callback fires for
     * them.
     */
    private void connectOld(str_tv tv, String token, String name) {
        new Thread(() -> {
            try {
                FL.d(TAG, "connectOld: -> disconnect()");
                disconnect();

                currentTv = tv;
                requestBuilder = new RequestBuilder("Elvitec", name, tv.getIpConnect());
                connectOld();
                authenticateOld();
                handler.post(() -> {
                    onConnect(currentTv);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * WebSocket client for both the socket.io and the JSON API paths. It uses RFC 6455 framing, no
     * extra headers and a 15000 ms connect timeout.
     */
    class WebSocketTvClient extends WebSocketClient {

        public WebSocketTvClient(URI serverUri) {
            super(serverUri, new Draft_6455(), null, 1000 * 15);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            Log.i(TAG, "Connected");
            FL.d(TAG, "WebSocket Connected");
        }

        /**
         * Handles each frame in two passes. The first parses it as a JSON API event and dispatches
         * by event name, and frames with a recognized event return there. When the first pass
         * throws, the exception is logged only for models outside both special groups, and the
         * second pass checks the socket.io formats.
         */
        @Override
        public void onMessage(String message) {
            try {
                Log.i(TAG, message);
                FL.d(TAG, "onMessage read < " + message);
                str_ws strWs = gson.fromJson(message, str_ws.class);

                switch (strWs.getEvent()) {
                    /**
                     * Get connect
                     */
                    case "ms.channel.connect":
                        FL.d(TAG, "onMessage ------------------ ");
                        FL.d(TAG, "onMessage connect > " + message);
                        FL.d(TAG, "onMessage ------------------ ");
                        str_ws_channel_connect strWsChannelConnect = gson.fromJson(message, str_ws_channel_connect.class);

                        // Only some connect events carry a token. When one does, it replaces
                        // currentToken for connectToCurrent and is handed to onToken with the
                        // device id.
                        if (strWsChannelConnect.getData().getToken() != null) {
                            currentToken = strWsChannelConnect.getData().getToken();
                            onToken(currentTv.getDeviceListId(), strWsChannelConnect.getData().getToken());
                        }
                        return;
                    // Touch and voice events are turned into booleans: touchEnable and standby
                    // give true, touchDisable and hide give false.
                    case "ms.remote.touchEnable":
                        onTouchEnable(currentTv.getDeviceListId(), true);
                        return;
                    case "ms.remote.touchDisable":
                        onTouchEnable(currentTv.getDeviceListId(), false);
                        return;
                    case "ms.voiceApp.standby":
                        onVoiceEnable(currentTv.getDeviceListId(), true);
                        return;
                    case "ms.voiceApp.hide":
                        onVoiceEnable(currentTv.getDeviceListId(), false);
                        return;
                    // Installed-app lists and app icons are parsed again into their own structs
                    // and passed on with the current device id.
                    case "ed.installedApp.get":
                        str_ws_app strWsApplication = gson.fromJson(message, str_ws_app.class);
                        FL.d(TAG, "onMessage ------------------ ");
                        FL.d(TAG, "onMessage apps_list > " + message);
                        FL.d(TAG, "onMessage ------------------ ");

                        onApps(currentTv.getDeviceListId(), strWsApplication.getData().getData());
                        return;
                    case "ed.apps.icon":
                        str_ws_app_icon strWsAppIcon = gson.fromJson(message, str_ws_app_icon.class);
                        FL.d(TAG, "onMessage ------------------ ");
                        FL.d(TAG, "onMessage icon > " + strWsAppIcon.getData().getIconPath());
                        FL.d(TAG, "onMessage base64 > " + strWsAppIcon.getData().getImageBase64());
                        FL.d(TAG, "onMessage ------------------ ");
                        onAppIcon(currentTv.getDeviceListId(), strWsAppIcon.getData());
                        return;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    String modelCode = UtilsTv.modelId(currentTv.getDevice().getModelName());
                    if (modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("") ||
                            modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("")) {

                    } else if (modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("")) {

                    } else {
                        FL.d(TAG, "onMessage error > " + ex.getMessage());
                    }
                } catch (Exception e) {
                }
            }

            try {
                // socket.io control frames. A bare connect "1::" is answered by joining the
                // companion endpoint, and a heartbeat "2::" is echoed back. The endpoint's own
                // connect acknowledgement starts the registration sequence.
                if (message.equals("1::")) {
                    String cmd_write = "1::/com.samsung.companion";
                    write(cmd_write);
                    FL.d(TAG, "onMessage write > " + cmd_write);
                } else if (message.equals("2::")) {
                    String cmd_write = "2::";
                    write(cmd_write);
                    FL.d(TAG, "onMessage > " + cmd_write);
                } else if (message.equals("1::/com.samsung.companion")) {
                    // Registration requests are staggered: RemoteControl at once on the socket
                    // thread, then SecondTv after 200 ms and GetDUID after 400 ms through the
                    // main-thread handler.
                    getInitialize();
                    handler.postDelayed(() -> {
                        getSecondTv();
                    }, 200);
                    handler.postDelayed(() -> {
                        GetDUID();
                    }, 400);
                } else if (message.startsWith("5::/com.samsung.companion")) {
                    // Reverses the request encoding. It strips the prefix and its colon, reads
                    // args as a bracketed list of decimal values, and narrows each value to a byte
                    // (253 becomes -3). It then decrypts with the stored AES key; for example,
                    // args "[12,253]" give bytes {12, -3}.
                    String data = message.replace("5::/com.samsung.companion:", "");

                    str_ws_hj_response response = gson.fromJson(data, str_ws_hj_response.class);

                    String sessionID = preferences.getSessionId(currentTv.getDeviceListId());
                    String aesKey = preferences.getAesKey(currentTv.getDeviceListId());

                    String req = response.getArgs().replace("[", "");
                    req = req.replace("]", "");
                    String req2[] = req.split(",");

                    byte byteArray[] = new byte[req2.length];
                    for (int i = 0; i < req2.length; i++) {
                        int tmp = Integer.parseInt(req2[i]);
                        byte tmpBy = (byte) tmp;
                        byteArray[i] = tmpBy;
                    }

                    byte[] dec = AES2.decryptECBv2(Base64.decode(aesKey, Base64.DEFAULT), byteArray, "AES/ECB/PKCS5Padding");

                    String result = new String(dec, StandardCharsets.UTF_8);

                    FL.d(TAG, "onMessage response: " + result);

                    str_ws_hj_response_decrypt decryptedResponse = gson.fromJson(result, str_ws_hj_response_decrypt.class);

                    // Only the NNavi GetDUID reply is acted on, and its result is stored as the
                    // DUID for the current device. Any other decrypted reply is only logged.
                    if (decryptedResponse.getPlugin().equals("NNavi")) {
                        if (decryptedResponse.getApi().equals("GetDUID")) {

                            str_ws_hj_duid duidResponse = gson.fromJson(result, str_ws_hj_duid.class);
                            String DUID = duidResponse.getResult();
                            preferences.setDuid(currentTv.getDeviceListId(), DUID);

                            FL.d(TAG, "onMessage DUID: " + DUID);
                            FL.d(TAG, "ALL PARAMS | DUID: " + DUID + " | sessionId: " + sessionID);
                        }
                    }
                }
            } catch (Exception e) {
                // Second-pass failures are logged with the stored DUID and session id, and only
                // for models in the encrypted group.
                e.printStackTrace();
                try {
                    String modelCode = UtilsTv.modelId(currentTv.getDevice().getModelName());
                    if (modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("") ||
                            modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("")) {

                    } else if (modelCode.equalsIgnoreCase("") || modelCode.equalsIgnoreCase("")) {
                        FL.d(TAG, "onMessage ERROR " + e.getMessage());
                        String duid;
                        String sessionID;
                        if (currentTv != null) {
                            FL.d(TAG, "onMessage ERROR tv: " + currentTv.getDevice().getModelName());
                            duid = preferences.getDuid(currentTv.getDeviceListId());
                            sessionID = preferences.getSessionId(currentTv.getDeviceListId());
                        } else {
                            FL.d(TAG, "onMessage ERROR tv = null");
                            duid = "NONE";
                            sessionID = "NONE";
                        }
                        FL.d(TAG, "ERROR ALL PARAMS | DUID: " + duid + " | sessionId: " + sessionID);
                    }
                } catch (Exception exx) {

                }
            }
        }

        /**
         * onClose and onError only log. The connect threads notice the end through client.isOpen()
         * and do their own cleanup.
         */
        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.i(TAG, "Disconnected");
        }

        @Override
        public void onError(Exception ex) {
            Log.e(TAG, "Error", ex);
        }
    }

    /**
     * onConnect, onDisconnect and onApiWorks are mostly posted to the main thread. The one-shot
     * legacy path calls onDisconnect on its worker thread instead.
     */
    public abstract void onConnect(str_tv tv);

    public abstract void onDisconnect();

    /**
     * onToken, onTouchEnable, onVoiceEnable, onApps and onAppIcon are called from onMessage on the
     * client's own thread. Their first argument is the current TV's device-list id.
     */
    public abstract void onToken(long idd, String token);

    public abstract void onTouchEnable(long idd, boolean enable);

    public abstract void onVoiceEnable(long idd, boolean enable);

    public abstract void onApps(long idd, List<str_app_data_item> appList);

    public abstract void onAppIcon(long idd, str_app_icon_data icon);

    public abstract void onApiWorks(str_tv tv);

    /**
     * Sets the TV without connecting. write, isConnect and the message handlers then use it for
     * the model code and the preference keys.
     */
    public void setCurrentTv(str_tv tvLive) {
        this.currentTv = tvLive;
    }
}
