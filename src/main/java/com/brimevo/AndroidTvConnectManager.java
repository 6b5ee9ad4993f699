/*
 * Pairs with an Android TV and then controls it over one of two protocol versions, choosing the
 * path each time from the TV's str_android_tv. Pairing and v2 control need a KeyStoreManager. When
 * none is loaded yet, the call saves its arguments in fields and starts an asynchronous
 * KeyStoreLoadTask, whose completion calls the same method again. Pairing results go to a
 * PairingInterface, and connection events go to a ControlInterface, through listener for v1 or an
 * AndroidTvConnectV2 subclass for v2. After controlStart, isConnected, sendKeyEvent and runApp
 * route to the device object for the TV's version.
 */
package com.brimevo;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;

import com.brimevo.support.AndroidTvConnectV2;
import com.brimevo.support.Device;
import com.brimevo.support.DeviceInfo;
import com.brimevo.support.PairingClient;
import com.brimevo.support.core.KeyStoreLoadTask;
import com.connectsdk.core.AppInfo;
import com.connectsdk.str_tv;
import com.elvitec.PreferencesDevices;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

public class AndroidTvConnectManager {

    private final String TAG = "ATV_ConnectManager";

    private final Context context;

    public static final String SERVICE_TYPE = "_androidtvremote._tcp.local.";
    /**
     * Pairing connects to this port for both protocol versions, while control uses PORT_REMOTE,
     * one below it.
     */
    private final int PORT_PAIRING = 6467;
    private final int PORT_REMOTE = 6466;
    /**
     * Passed to PairingClient together with the device name during v1 pairing.
     */
    public static final String mServiceName = "Universal Remote Control";
    private PairingClient mPairingClient;
    private KeyStoreManager mKeyStoreManager;
    /**
     * Set by the latest pairingStart or controlStart call; isConnected, sendKeyEvent and runApp
     * read its str_android_tv, so one of those calls must have run first.
     */
    private str_tv tv;
    private AndroidTvConnectV2 deviceV2;
    private Device device;
    private String deviceName;
    private AndroidTvPairingV2 androidTvPairingV2;
    /**
     * Holds a key store load while it runs, and is cleared when it completes without being
     * cancelled.
     */
    private KeyStoreLoadTask mTask;
    /**
     * These are kept so the key store callback in getKeyManager can repeat the call that started
     * the load; listener also reads controlInterface at each event.
     */
    private PairingInterface pairingInterface;
    private ControlInterface controlInterface;
    private Handler handler;

    public interface PairingInterface {
        void onResult(PairingClient.PairingResult result, str_tv tv);
    }

    public interface ControlInterface {
        void onDisconnected(Device device);

        void onConnecting(Device device);

        void onConfigureSuccess(Device device);

        void onConnectFailed(Device device);

        void onConfigureFailure(Device device);

        void onConnectionFiledV2(str_tv tv);

        void onConnected(str_tv tv, Device device);
    }

    /**
     * Tells getKeyManager which call to repeat once the key store has loaded.
     */
    enum KeyManagerType {PARING, CONNECT}

    public AndroidTvConnectManager(Context context) {
        this.context = context;
    }

    /**
     * Loads the key store in the background, then stores it and re-enters pairingStart or
     * controlStart with the values saved in fields, so those fields must be set before this is
     * called.
     */
    public void getKeyManager(KeyManagerType keyManager) {
        mTask = new KeyStoreLoadTask() {
            @Override
            public void onPostExecute(final KeyStoreManager keyStoreManager) {
                // A cancelled task neither stores the manager nor restarts anything.
                if (!isCancelled()) {
                    mKeyStoreManager = keyStoreManager;
                    mTask = null;
                    if (keyManager == KeyManagerType.PARING) {
                        pairingStart(tv, deviceName, pairingInterface);
                    } else {
                        controlStart(tv, controlInterface, handler);
                    }
                }
            }
        };
        mTask.execute(context);
    }

    public void pairingStart(str_tv tv, String deviceName, PairingInterface pairingInterface) {

        this.tv = tv;
        this.deviceName = deviceName;
        this.pairingInterface = pairingInterface;

        // A TV without protocol data starts on version 1; the SWITCH_V2 handling below may replace
        // this entry later.
        if (this.tv.getAndroidTv() == null) {
            this.tv.setAndroidTv(new str_android_tv(1));
        }

        // Without a key store the call ends here, and the load's completion calls pairingStart
        // again with the same TV, name and interface.
        if (mKeyStoreManager == null) {
            getKeyManager(KeyManagerType.PARING);
        } else {

            InetAddress addr = null;
            try {
                // getByName may do a blocking name lookup when given a host name, which runs on
                // the calling thread.
                addr = InetAddress.getByName(this.tv.getIpConnect());
            } catch (UnknownHostException e) {
                e.printStackTrace();
                // If the address does not resolve, pairing ends here with a connection failure.
                pairingInterface.onResult(PairingClient.PairingResult.FAILED_CONNECTION, tv);
                return;
            }

            // Saved under the TV's list id before the switch, so a SWITCH_V2 retry overwrites it
            // on its second pass.
            new PreferencesDevices(context).setAndroidTvVersionProtocol(tv.getDeviceListId(), tv.getAndroidTv().getVersion());

            Log.i(TAG, "http://" + this.tv.getIpConnect() + ":" + PORT_PAIRING);



            // A version other than 1 or 2 starts no pairing and reports nothing.
            switch (tv.getAndroidTv().getVersion()) {
                case 1:

                    // The PIN reaches this client later through pairingSecret, which calls
                    // setSecret on it.
                    mPairingClient = new PairingClient(addr, PORT_PAIRING, mKeyStoreManager, tv.getAndroidTv().getVersion(), new PairingClient.PairingClientListener() {
                        @Override
                        public void onPairingStarted(PairingClient client) {
                            Log.i(TAG, "onPairingStarted");
                        }

                        @Override
                        public void onPairingResult(PairingClient client, PairingClient.PairingResult result) {


                            // the TV asks for the v2 protocol: retry pairing with it
                            if (result == PairingClient.PairingResult.SWITCH_V2
                                    && (tv.getAndroidTv() == null || tv.getAndroidTv().getVersion() == 1)) {
                                tv.setAndroidTv(new str_android_tv(2));
                                // mKeyStoreManager is already set, so the retry goes straight to
                                // the version switch.
                                pairingStart(tv, deviceName, pairingInterface);
                                return;
                            }


                            // Every other result, including SWITCH_V2 when the TV's version is not
                            // 1, goes to the caller.
                            pairingInterface.onResult(result, tv);
                            Log.i(TAG,"onPairingResult: " + result.name());
                        }
                    },mServiceName, deviceName);
                    mPairingClient.start();


                    break;
                case 2:


                    // Only two results reach the caller here: FAILED_SECRET for any error,
                    // including a failed or dropped connection, and SUCCEEDED.
                    androidTvPairingV2 = new AndroidTvPairingV2() {
                        @Override
                        public void onError() {

                                pairingInterface.onResult(PairingClient.PairingResult.FAILED_SECRET, tv);
                            Log.i(TAG,"onPairingResult: " + PairingClient.PairingResult.FAILED_SECRET.name());
                            }

                        @Override
                        public void onComplete() {

                                pairingInterface.onResult(PairingClient.PairingResult.SUCCEEDED, tv);
                            Log.i(TAG,"onPairingResult: " + PairingClient.PairingResult.SUCCEEDED.name());
                            }
                    };

                    // Returns at once because the exchange runs on its own thread; the PIN comes
                    // later through pairingSecret.
                    androidTvPairingV2.pairing(addr, PORT_PAIRING, mKeyStoreManager);
                    break;

            }


        }


    }

    /**
     * Sends the PIN to the pairing that matches the TV's version, treating a missing
     * str_android_tv as version 1. If no pairing object exists for that version, the PIN is
     * dropped and no callback runs.
     */
    public void pairingSecret(String pin) {

        if (this.tv.getAndroidTv() == null || this.tv.getAndroidTv().getVersion() == 1) {

            if (mPairingClient == null) {
                return;
            }
            mPairingClient.setSecret(pin);

        } else {

            if (androidTvPairingV2 == null) {
                return;
            }
            androidTvPairingV2.setSecret(pin);


        }


    }

    /**
     * Stops and clears both pairing objects, so pairingSecret is ignored until pairingStart runs
     * again. The v2 cancel marks its exchange finished first, so no onError reaches the caller.
     */
    public void pairingCancel() {

        if (mPairingClient != null) {
            mPairingClient.cancel();
            mPairingClient = null;
        }
        if (androidTvPairingV2 != null) {
            androidTvPairingV2.cancel();
            androidTvPairingV2 = null;
        }
    }

    /**
     * Saves its arguments for listener and for a deferred key store load, then opens the
     * connection for the TV's version. v1 builds its Device from the address with no key store
     * check; v2 first needs the key store and reports through an AndroidTvConnectV2 subclass.
     */
    public void controlStart(str_tv tv, ControlInterface controlInterface, Handler handler) {

        this.tv = tv;
        this.controlInterface = controlInterface;
        this.handler = handler;


        switch (tv.getAndroidTv().getVersion()) {
            case 1:

                Log.i(TAG, "controlStart v1: http://" + tv.getIpConnect() + ":" + PORT_REMOTE);

                DeviceInfo deviceInfo = DeviceInfo.fromUri(Uri.parse("http://" + tv.getIpConnect() + ":" + PORT_REMOTE));
                // The Device reports to listener, which passes its events on to controlInterface.
                device = Device.from(context, deviceInfo, tv.getAndroidTv().getVersion(), listener, handler);


                break;
            case 2:

                // Returns now; the load's completion calls controlStart with the saved tv,
                // controlInterface and handler.
                if (mKeyStoreManager == null) {
                    getKeyManager(KeyManagerType.CONNECT);
                    return;
                }

                Log.i(TAG, "controlStart v2: http://" + tv.getIpConnect() + ":" + PORT_REMOTE);

                InetAddress addr = null;
                try {
                    addr = InetAddress.getByName(tv.getIpConnect());


        // The v2 callbacks pass null where v1 passes its Device, so ControlInterface
        // implementations must accept a null device.
        deviceV2 = new AndroidTvConnectV2(handler) {
            @Override
            public void onConnected() {

                Log.i(TAG,"onConnected");
                controlInterface.onConnected(tv, null);

            }

            @Override
            public void onDisconnected() {

                Log.i(TAG,"onDisconnected");
                controlInterface.onDisconnected(null);
            }

            @Override
            public void onError() {

                // v2 connection errors go to onConnectionFiledV2 with the TV, not to
                // onConnectFailed.
                controlInterface.onConnectionFiledV2(tv);
                }
            };

                    deviceV2.connect(addr, PORT_REMOTE, mKeyStoreManager);

                    break;
                } catch (UnknownHostException e) {
                    // If the address does not resolve, v2 control fails as an unreachable TV does.
                    e.printStackTrace();
                    controlInterface.onConnectionFiledV2(tv);
                }


                break;
        }

    }

    /**
     * Returns false when no device object exists for the version, when controlDisconnect has
     * cleared it, or when the version is neither 1 nor 2.
     */
    public boolean isConnected() {

        switch (tv.getAndroidTv().getVersion()) {
            case 1:

                if (device == null) {
                    return false;
                }

                return device.isConnected();

            case 2:

                if (deviceV2 == null) {
                    return false;
                }

                return deviceV2.isConnected();

        }

        return false;
    }

    /**
     * Does nothing when no device object exists for the TV's version.
     */
    public void sendKeyEvent(int keyCode) {

        switch (tv.getAndroidTv().getVersion()) {
            case 1:

                if (device == null) {
                    return;
                }
                // v1 makes two calls for the same key code, with 0 and then 1, where v2 makes a
                // single call.
                device.sendKeyEvent(keyCode, 0);
                device.sendKeyEvent(keyCode, 1);
                break;
            case 2:

                if (deviceV2 == null) {
                    return;
                }
                deviceV2.sendKeyEvent(keyCode);
                break;

        }

    }

    /**
     * v1 starts the app by its id and v2 by its app link, so the AppInfo must carry the field the
     * TV's version uses.
     */
    public void runApp(AppInfo appInfo) {

        switch (tv.getAndroidTv().getVersion()) {
            case 1:

                if (device == null) {
                    return;
                }
                device.runApp(appInfo.getId());
                break;
            case 2:

                if (deviceV2 == null) {
                    return;
                }
                deviceV2.runApp(appInfo.getAppLink());
                break;

        }
    }

    /**
     * Disconnects only the objects that report a connection but clears both fields either way.
     * After this, isConnected returns false, and key and app calls do nothing until controlStart
     * runs again.
     */
    public void controlDisconnect() {
        if (device != null && device.isConnected()) {
            device.disconnect();
        }

        device = null;

        if (deviceV2 != null && deviceV2.isConnected()) {
            deviceV2.disconnect();
        }

        deviceV2 = null;
    }

    /**
     * Forwards connection and configuration events of a v1 Device to controlInterface and ignores
     * all other events.
     */
    private final Device.Listener listener = new Device.Listener() {
        @Override
        public void onDisconnected(Device device) {

            controlInterface.onDisconnected(device);
        }

        @Override
        public void onConnecting(Device device) {

            controlInterface.onConnecting(device);
        }

        @Override
        public void onConnected(Device device) {

            // Adds the saved tv, which the Device event does not carry.
            controlInterface.onConnected(tv, device);
        }

        @Override
        public void onCapabilities(Device device, Capabilities capabilities) {

        }

        @Override
        public void onConfigureSuccess(Device device) {

            controlInterface.onConfigureSuccess(device);
        }

        @Override
        public void onConnectFailed(Device device) {

            controlInterface.onConnectFailed(device);
        }

        @Override
        public void onConfigureFailure(Device device, int code) {


            // The failure code is dropped; ControlInterface receives only the device.
            controlInterface.onConfigureFailure(device);
        }

        @Override
        public void onException(Device device, Exception e) {

        }

        @Override
        public void onPairingRequired(Device device) {

        }

        @Override
        public void onBundle(Device device, int type, Bundle bundle) {

        }

        @Override
        public void onCompletionInfo(Device device, CompletionInfo[] completions) {

        }

        @Override
        public void onDeveloperStatus(Device device, boolean enabled) {

        }

        @Override
        public void onBugReportStatus(Device device, int status) {

        }

        @Override
        public void onAsset(Device device, String type, Map<String, String> metadata, byte[] data) {

        }

        @Override
        public void onShowIme(Device device, EditorInfo editorInfo, boolean showInput, ExtractedText text) {

        }

        @Override
        public void onHideIme(Device device) {

        }

        @Override
        public void onStartVoice(Device device) {

        }

        @Override
        public void onStopVoice(Device device) {

        }

        @Override
        public void onVoiceSoundLevel(Device device, int level) {
        }
    };

}
