package com.hisensetv;

import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.connectsdk.core.AppInfo;
import com.connectsdk.str_tv;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Pairing and remote control of Hisense VIDAA TVs. The TV runs an MQTT broker (TLS on port 36669,
 * the VIDAA service login, a self-signed certificate). The phone publishes to
 * /remoteapp/tv/(service)/(client id)/actions/(action) and the TV answers on
 * /remoteapp/mobile/(client id)/... and /remoteapp/mobile/broadcast/.... Pairing and control have a
 * connection each. A client the TV doesn't know gets a code shown on the TV (vidaa_app_connect),
 * sends it back (authenticationcode), and is known from then on by its client id.
 * Callbacks run on the given handlers: pairing on the constructor's, control on controlStart's.
 */
public class HisenseTvConnectManager {

    private final String TAG = "HisenseConnectManager";

    private final int PORT = 36669;
    private final String MQTT_USER = "hisenseservice";
    private final String MQTT_PASSWORD = "multimqttservice";

    private final Context context;
    private final Handler handler;
    private final PreferencesHisense preferencesHisense;
    private final Gson gson = new Gson();

    private volatile Session pairing;
    private volatile Session control;

    public interface PairingInterface {
        void onResult(boolean success, str_tv tv);
    }

    public interface ControlInterface {
        void onConnected(str_tv tv);

        void onDisconnected(str_tv tv);

        void onApps(str_tv tv, List<str_hisense_app> apps);
    }

    public HisenseTvConnectManager(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.preferencesHisense = new PreferencesHisense(context);
    }

    public boolean isConnected() {
        final Session session = control;
        return session != null && session.ready && session.client.isConnected();
    }

    /**
     * The result is false when the TV can't be reached or refuses the code, true when it takes the
     * code or already knows this client.
     */
    public void pairingStart(str_tv tv, String deviceName, PairingInterface pairingInterface) {
        pairingCancel();
        pairing = new Session(tv, deviceName) {
            private boolean codeShown;

            @Override
            void onReady() {
                publish("ui_service", "vidaa_app_connect", "{\"app_version\":2,\"connect_result\":0,\"device_type\":\"Mobile App\"}");
            }

            @Override
            void onFailed() {
                result(false);
            }

            @Override
            void onMessage(String topic, String payload) throws JSONException {
                if (topic.endsWith("/ui_service/state") && !codeShown) {
                    // The TV answers vidaa_app_connect with its state: "authentication" while it
                    // shows the code, any other state when it knows this client.
                    codeShown = "authentication".equals(new JSONObject(payload).optString("statetype"));
                    if (!codeShown) {
                        result(true);
                    }
                } else if (topic.endsWith("/ui_service/data/authenticationcode")) {
                    result(new JSONObject(payload).optInt("result") == 1);
                }
            }

            private void result(boolean success) {
                if (pairing != this || ready) {
                    return;
                }
                ready = true;
                handler.post(() -> pairingInterface.onResult(success, tv));
            }
        };
        pairing.start();
    }

    public void pairingSecret(String pin) {
        final Session session = pairing;
        if (session != null) {
            JsonObject code = new JsonObject();
            code.addProperty("authNum", pin);
            session.publish("ui_service", "authenticationcode", code.toString());
        }
    }

    /**
     * Hides the code on the TV and closes the pairing connection.
     */
    public void pairingCancel() {
        final Session session = pairing;
        pairing = null;
        if (session != null) {
            session.publish("ui_service", "authenticationcodeclose", "");
            session.close();
        }
    }

    public void controlStart(str_tv tv, String deviceName, ControlInterface controlInterface, Handler handler) {
        controlDisconnect();
        control = new Session(tv, deviceName) {
            @Override
            void onReady() {
                ready = true;
                handler.post(() -> controlInterface.onConnected(tv));
            }

            @Override
            void onFailed() {
                if (control != this) {
                    return;
                }
                ready = false;
                handler.post(() -> controlInterface.onDisconnected(tv));
            }

            @Override
            void onMessage(String topic, String payload) throws JSONException {
                if (!topic.endsWith("/ui_service/data/applist")) {
                    return;
                }
                // Icons come with the list as data URIs; they are kept apart, the apps go on
                // without them.
                JSONArray array = new JSONArray(payload);
                for (int i = 0; i < array.length(); i++) {
                    String icon = array.getJSONObject(i).optString("icon");
                    if (icon.startsWith("data:")) {
                        preferencesHisense.setIcon(array.getJSONObject(i).getString("appId"), icon);
                    }
                }
                final List<str_hisense_app> apps = gson.fromJson(payload, new TypeToken<List<str_hisense_app>>() {
                }.getType());
                handler.post(() -> controlInterface.onApps(tv, apps));
            }
        };
        control.start();
    }

    public void controlDisconnect() {
        final Session session = control;
        control = null;
        if (session != null) {
            session.close();
        }
    }

    /**
     * The answer comes through ControlInterface.onApps.
     */
    public void getApps() {
        final Session session = control;
        if (session != null) {
            session.publish("ui_service", "applist", "");
        }
    }

    /**
     * The app link holds the app as the TV listed it (str_hisense_app in JSON).
     */
    public void runApp(AppInfo appInfo) {
        final Session session = control;
        if (session != null) {
            str_hisense_app app = gson.fromJson(appInfo.getAppLink(), str_hisense_app.class);
            session.publish("ui_service", "launchapp", gson.toJson(app));
        }
    }

    /**
     * A VIDAA key name, e.g. KEY_POWER, KEY_OK, KEY_VOLUMEUP.
     */
    public void sendKey(String key) {
        final Session session = control;
        if (session != null) {
            session.publish("remote_service", "sendkey", key);
        }
    }

    private SSLSocketFactory socketFactory() throws GeneralSecurityException {
        // The TV's certificate is self-signed, so no trust store knows it.
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        return sslContext.getSocketFactory();
    }

    /**
     * One MQTT connection to a TV, subscribed to this client's topics and the broadcast ones.
     */
    private abstract class Session implements MqttCallback {
        final str_tv tv;
        final String clientId;
        final MqttAsyncClient client;
        volatile boolean ready;

        Session(str_tv tv, String deviceName) {
            this.tv = tv;
            // The TV keeps paired clients by id: the same phone must always send the same one.
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            this.clientId = (deviceName + (androidId == null ? "" : "_" + androidId)).replaceAll("[^A-Za-z0-9_]", "");
            MqttAsyncClient mqttClient = null;
            try {
                mqttClient = new MqttAsyncClient("ssl://" + tv.getIpConnect() + ":" + PORT, clientId, new MemoryPersistence());
                mqttClient.setCallback(this);
            } catch (MqttException e) {
                Log.e(TAG, "client " + tv.getIpConnect(), e);
            }
            this.client = mqttClient;
        }

        abstract void onReady();

        abstract void onFailed();

        abstract void onMessage(String topic, String payload) throws JSONException;

        void start() {
            try {
                MqttConnectOptions options = new MqttConnectOptions();
                options.setUserName(MQTT_USER);
                options.setPassword(MQTT_PASSWORD.toCharArray());
                options.setSocketFactory(socketFactory());
                options.setHttpsHostnameVerificationEnabled(false);
                client.connect(options, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken token) {
                        try {
                            client.subscribe(new String[]{"/remoteapp/mobile/" + clientId + "/#", "/remoteapp/mobile/broadcast/#"}, new int[]{0, 0}, null, new IMqttActionListener() {
                                @Override
                                public void onSuccess(IMqttToken token) {
                                    onReady();
                                }

                                @Override
                                public void onFailure(IMqttToken token, Throwable e) {
                                    onFailed();
                                }
                            });
                        } catch (MqttException e) {
                            onFailed();
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken token, Throwable e) {
                        Log.i(TAG, "connect " + tv.getIpConnect() + ": " + e);
                        onFailed();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "connect " + tv.getIpConnect(), e);
                onFailed();
            }
        }

        void publish(String service, String action, String payload) {
            try {
                client.publish("/remoteapp/tv/" + service + "/" + clientId + "/actions/" + action, payload.getBytes(StandardCharsets.UTF_8), 0, false);
            } catch (Exception e) {
                Log.i(TAG, action + ": " + e);
            }
        }

        void close() {
            // Off the caller's thread: the disconnect waits for what is still being sent.
            new Thread(() -> {
                try {
                    client.disconnectForcibly(500, 1000);
                    client.close();
                } catch (Exception e) {
                    Log.i(TAG, "close: " + e);
                }
            }).start();
        }

        @Override
        public void connectionLost(Throwable cause) {
            Log.i(TAG, "connectionLost " + tv.getIpConnect() + ": " + cause);
            onFailed();
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            try {
                onMessage(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                Log.i(TAG, topic + ": " + e);
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
