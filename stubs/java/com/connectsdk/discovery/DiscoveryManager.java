// Part of the Connect SDK replacement (not served by any registry): finds TVs through the
// registered discovery providers and keeps one ConnectableDevice per IP address, holding a
// service for each registered protocol the TV answered.
package com.connectsdk.discovery;

import android.content.Context;

import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager {
    public enum PairingLevel {
        OFF, ON
    }

    private static DiscoveryManager instance;

    private PairingLevel pairingLevel = PairingLevel.OFF;
    private volatile boolean searching;
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    /** filter (search target) → service class */
    private final Map<String, Class<?>> serviceClasses = new ConcurrentHashMap<>();
    private final Map<Class<?>, DiscoveryProvider> providers = new ConcurrentHashMap<>();
    /** IP address → device */
    private final Map<String, ConnectableDevice> allDevices = new ConcurrentHashMap<>();

    private DiscoveryManager() {
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DiscoveryManager();
        }
    }

    /** Made at first use when nothing called init first; the context is not needed. */
    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            instance = new DiscoveryManager();
        }
        return instance;
    }

    public static synchronized boolean isInstance() {
        return instance != null;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    /** Services that need pairing (LG) are found only with level ON. */
    public void setPairingLevel(PairingLevel pairingLevel) {
        this.pairingLevel = pairingLevel;
    }

    public void addListener(DiscoveryManagerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    /** The service class names its ID and its search FILTER in static fields. */
    public void registerDeviceService(Class<?> deviceClass, Class<?> discoveryClass) {
        try {
            String filter = (String) deviceClass.getField("FILTER").get(null);
            DiscoveryProvider provider = providers.get(discoveryClass);
            if (provider == null) {
                provider = (DiscoveryProvider) discoveryClass.getConstructor().newInstance();
                provider.setManager(this);
                providers.put(discoveryClass, provider);
                if (searching) {
                    provider.start();
                }
            }
            serviceClasses.put(filter, deviceClass);
            provider.addDeviceFilter(filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unregisterDeviceService(Class<?> deviceClass, Class<?> discoveryClass) {
        try {
            String filter = (String) deviceClass.getField("FILTER").get(null);
            serviceClasses.remove(filter);
            DiscoveryProvider provider = providers.get(discoveryClass);
            if (provider != null) {
                provider.removeDeviceFilter(filter);
                if (provider.isEmpty()) {
                    provider.stop();
                    providers.remove(discoveryClass);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start() {
        searching = true;
        for (DiscoveryProvider provider : providers.values()) {
            provider.start();
        }
    }

    public void stop() {
        searching = false;
        for (DiscoveryProvider provider : providers.values()) {
            provider.stop();
        }
    }

    public boolean isSearching() {
        return searching;
    }

    public Map<String, ConnectableDevice> getAllDevices() {
        return allDevices;
    }

    /** Only devices with a service of a registered class are kept, so all are compatible. */
    public Map<String, ConnectableDevice> getCompatibleDevices() {
        return allDevices;
    }

    /** Called by a provider for each service it found; description holds what it learnt. */
    public void serviceAdded(String filter, ServiceDescription description) {
        Class<?> serviceClass = serviceClasses.get(filter);
        if (serviceClass == null) {
            return;
        }
        DeviceService service;
        try {
            description.setServiceID((String) serviceClass.getField("ID").get(null));
            description.setServiceClass(serviceClass.getName());
            service = (DeviceService) serviceClass.getConstructor(ServiceDescription.class).newInstance(description);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (service.isPairingRequired() && pairingLevel != PairingLevel.ON) {
            return;
        }
        // Events are posted under the lock, so they arrive in the order the devices changed.
        synchronized (this) {
            ConnectableDevice known = allDevices.get(description.getIpAddress());
            final boolean added = known == null;
            final ConnectableDevice device = added ? new ConnectableDevice(description) : known;
            // A service found again after a new search keeps its running instance.
            if (device.getServiceByName(description.getServiceID()) == null) {
                device.addService(service);
            }
            allDevices.put(description.getIpAddress(), device);
            Util.runOnUI(() -> {
                for (DiscoveryManagerListener listener : listeners) {
                    if (added) {
                        listener.onDeviceAdded(this, device);
                    } else {
                        listener.onDeviceUpdated(this, device);
                    }
                }
            });
        }
    }

    /** Called by a provider when a service stopped answering. */
    public void serviceRemoved(ServiceDescription description) {
        synchronized (this) {
            final ConnectableDevice device = allDevices.get(description.getIpAddress());
            if (device == null) {
                return;
            }
            device.removeService(description.getServiceID());
            final boolean removed = device.getServices().isEmpty();
            if (removed) {
                allDevices.remove(description.getIpAddress());
            }
            Util.runOnUI(() -> {
                for (DiscoveryManagerListener listener : listeners) {
                    if (removed) {
                        listener.onDeviceRemoved(this, device);
                    } else {
                        listener.onDeviceUpdated(this, device);
                    }
                }
            });
        }
    }

    /** Called by a provider that can't search. */
    public void discoveryFailed(Exception e) {
        Util.runOnUI(() -> {
            for (DiscoveryManagerListener listener : listeners) {
                listener.onDiscoveryFailed(this, new ServiceCommandError("Discovery failed", e));
            }
        });
    }
}
