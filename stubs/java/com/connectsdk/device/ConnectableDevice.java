// Part of the Connect SDK replacement (not served by any registry): a TV found on the network
// with the services it offers. The app saves it with Gson inside its device records: its services
// and listeners are not kept, the services are rebuilt from the saved descriptions when first used.
package com.connectsdk.device;

import com.connectsdk.core.Util;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds a TV's services in a name-keyed map that is rebuilt by reflection from the saved
 * descriptions on first use, so a device read back by Gson gets fresh, unconnected services.
 * connect() starts every service, and the single serviceListener reports the device ready once all
 * are connected, or failed at the first failure, clearing connecting so each attempt reports only
 * once. Unlike Connect SDK, which chooses by each service's capability priority level,
 * getCapability takes the first service in the fixed PRIORITY order that implements the asked
 * interface, and onCapabilityUpdated is never called here.
 */
public class ConnectableDevice {
    /** The names of all the services, in the order getCapability prefers them. */
    private static final String[] PRIORITY = {"webOS TV", "Netcast TV", "Roku", "DLNA", "DIAL"};

    private String id;
    private String ipAddress;
    private String lastKnownIPAddress;
    private String friendlyName;
    private String modelName;
    private DeviceService.PairingType pairingType;
    private final List<ServiceDescription> descriptions = new ArrayList<>();

    private transient Map<String, DeviceService> services;
    private transient List<ConnectableDeviceListener> listeners;
    private transient boolean connecting;

    public ConnectableDevice() {
    }

    public ConnectableDevice(ServiceDescription description) {
        id = description.getUUID() != null ? description.getUUID() : UUID.randomUUID().toString();
        ipAddress = description.getIpAddress();
        lastKnownIPAddress = ipAddress;
        friendlyName = description.getFriendlyName();
        modelName = description.getModelName();
    }

    public String getId() {
        return id;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getLastKnownIPAddress() {
        return lastKnownIPAddress;
    }

    public void setLastKnownIPAddress(String lastKnownIPAddress) {
        this.lastKnownIPAddress = lastKnownIPAddress;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    /** The first service's description: manufacturer and description XML of the device. */
    public ServiceDescription getServiceDescription() {
        return descriptions.isEmpty() ? null : descriptions.get(0);
    }

    /** The names of the services, joined by commas. */
    public synchronized String getServiceId() {
        return String.join(", ", services().keySet());
    }

    public synchronized void addService(DeviceService service) {
        services(); // the saved descriptions get their services before this one is added
        descriptions.add(service.getServiceDescription());
        attach(service);
        if (friendlyName == null) {
            friendlyName = service.getServiceDescription().getFriendlyName();
        }
        if (modelName == null) {
            modelName = service.getServiceDescription().getModelName();
        }
    }

    public synchronized void removeService(String serviceName) {
        DeviceService service = services().remove(serviceName);
        if (service != null) {
            descriptions.remove(service.getServiceDescription());
        }
    }

    public synchronized List<DeviceService> getServices() {
        return new ArrayList<>(services().values());
    }

    public synchronized DeviceService getServiceByName(String serviceName) {
        return services().get(serviceName);
    }

    public synchronized List<String> getCapabilities() {
        List<String> capabilities = new ArrayList<>();
        for (DeviceService service : services().values()) {
            for (String capability : service.getCapabilities()) {
                if (!capabilities.contains(capability)) {
                    capabilities.add(capability);
                }
            }
        }
        return capabilities;
    }

    public boolean hasCapability(String capability) {
        return getCapabilities().contains(capability);
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends CapabilityMethods> T getCapability(Class<T> controllerClass) {
        for (String name : PRIORITY) {
            DeviceService service = services().get(name);
            if (controllerClass.isInstance(service)) {
                return (T) service;
            }
        }
        return null;
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (!listeners().contains(listener)) {
            listeners().add(listener);
        }
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners().remove(listener);
    }

    public void setPairingType(DeviceService.PairingType pairingType) {
        this.pairingType = pairingType;
    }

    public synchronized boolean isConnected() {
        if (services().isEmpty()) {
            return false;
        }
        for (DeviceService service : services().values()) {
            if (!service.isConnected()) {
                return false;
            }
        }
        return true;
    }

    /** Connects every service; the device is ready when all are, and fails when one fails. */
    public void connect() {
        List<DeviceService> list;
        synchronized (this) {
            list = new ArrayList<>(services().values());
            connecting = true;
        }
        if (list.isEmpty()) {
            notifyListeners(l -> l.onConnectionFailed(this, new ServiceCommandError("No services")));
            return;
        }
        for (DeviceService service : list) {
            if (pairingType != null) {
                service.setPairingType(pairingType);
            }
            if (service.isConnected()) {
                serviceListener.onConnectionSuccess(service);
            } else {
                service.connect();
            }
        }
    }

    public void disconnect() {
        synchronized (this) {
            connecting = false;
        }
        for (DeviceService service : getServices()) {
            service.disconnect();
        }
    }

    /** Hands the PIN shown on the TV to the service that asked for it. */
    public void sendPairingKey(String pairingKey) {
        for (DeviceService service : getServices()) {
            if (!service.isConnected()) {
                service.sendPairingKey(pairingKey);
            }
        }
    }

    private Map<String, DeviceService> services() {
        if (services == null) {
            services = new LinkedHashMap<>();
            for (ServiceDescription description : descriptions) {
                try {
                    attach((DeviceService) Class.forName(description.getServiceClass())
                            .getConstructor(ServiceDescription.class).newInstance(description));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return services;
    }

    private void attach(DeviceService service) {
        service.setListener(serviceListener);
        services.put(service.getServiceName(), service);
    }

    private synchronized List<ConnectableDeviceListener> listeners() {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<>();
        }
        return listeners;
    }

    private interface Call {
        void on(ConnectableDeviceListener listener);
    }

    private void notifyListeners(final Call call) {
        Util.runOnUI(() -> {
            for (ConnectableDeviceListener listener : listeners()) {
                call.on(listener);
            }
        });
    }

    private final transient DeviceService.DeviceServiceListener serviceListener = new DeviceService.DeviceServiceListener() {
        @Override
        public void onConnectionSuccess(DeviceService service) {
            synchronized (ConnectableDevice.this) {
                if (!connecting || !isConnected()) {
                    return;
                }
                connecting = false;
            }
            notifyListeners(l -> l.onDeviceReady(ConnectableDevice.this));
        }

        @Override
        public void onPairingRequired(DeviceService service, DeviceService.PairingType type) {
            notifyListeners(l -> l.onPairingRequired(ConnectableDevice.this, service, type));
        }

        @Override
        public void onConnectionFailure(DeviceService service, ServiceCommandError error) {
            synchronized (ConnectableDevice.this) {
                if (!connecting) {
                    return;
                }
                connecting = false;
            }
            notifyListeners(l -> l.onConnectionFailed(ConnectableDevice.this, error));
        }

        @Override
        public void onDisconnect(DeviceService service, ServiceCommandError error) {
            notifyListeners(l -> l.onDeviceDisconnected(ConnectableDevice.this));
        }
    };
}
