// Part of the Connect SDK replacement (not served by any registry): one protocol a TV speaks. The
// base class serves protocols without a session: connecting checks that the TV answers HTTP at
// its description address.
package com.connectsdk.service;

import com.connectsdk.core.Util;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.util.Arrays;
import java.util.List;

public class DeviceService {
    public enum PairingType {
        FIRST_SCREEN, PIN_CODE, MIXED
    }

    /** How a service reports its connection to the device that holds it. */
    public interface DeviceServiceListener {
        void onConnectionSuccess(DeviceService service);

        void onPairingRequired(DeviceService service, PairingType pairingType);

        void onConnectionFailure(DeviceService service, ServiceCommandError error);

        void onDisconnect(DeviceService service, ServiceCommandError error);
    }

    protected final ServiceDescription serviceDescription;
    protected DeviceServiceListener listener;
    protected PairingType pairingType = PairingType.FIRST_SCREEN;
    protected volatile boolean connected;
    private final List<String> capabilities;

    public DeviceService(ServiceDescription serviceDescription, String... capabilities) {
        this.serviceDescription = serviceDescription;
        this.capabilities = Arrays.asList(capabilities);
    }

    public ServiceDescription getServiceDescription() {
        return serviceDescription;
    }

    public String getServiceName() {
        return serviceDescription.getServiceID();
    }

    public void setListener(DeviceServiceListener listener) {
        this.listener = listener;
    }

    public void setPairingType(PairingType pairingType) {
        this.pairingType = pairingType;
    }

    public List<String> getCapabilities() {
        return capabilities;
    }

    /**
     * This gives the flag that connect() sets only after an HTTP 200. Connect SDK's base
     * DeviceService reports true here and has an empty connect().
     */
    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        Util.runInBackground(() -> {
            try {
                Util.Response response = Util.http("GET", getBaseUrl() + serviceDescription.getLocationPath(), null, null, null);
                if (response.code != 200) {
                    throw new java.io.IOException("HTTP " + response.code);
                }
                connected = true;
                if (listener != null) {
                    listener.onConnectionSuccess(this);
                }
            } catch (Exception e) {
                if (listener != null) {
                    listener.onConnectionFailure(this, new ServiceCommandError(getServiceName() + " not reachable", e));
                }
            }
        });
    }

    public void disconnect() {
        boolean was = connected;
        connected = false;
        if (was && listener != null) {
            listener.onDisconnect(this, null);
        }
    }

    public void sendPairingKey(String pairingKey) {
    }

    public boolean isPairingRequired() {
        return false;
    }

    protected String getBaseUrl() {
        return "http://" + serviceDescription.getIpAddress() + ":" + serviceDescription.getPort();
    }
}
