// Part of the Connect SDK replacement (not served by any registry): finds TVs through the
// registered discovery providers and keeps one ConnectableDevice per IP address, holding a
// service for each registered protocol the TV answered.
package com.connectsdk.discovery;

import android.content.Context;

import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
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

    private final Context context;
    private PairingLevel pairingLevel = PairingLevel.OFF;
    private volatile boolean searching;
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    /** filter (search target) → service class */
    private final Map<String, Class<?>> serviceClasses = new ConcurrentHashMap<>();
    private final Map<Class<?>, DiscoveryProvider> providers = new ConcurrentHashMap<>();
    private final Map<String, ConnectableDevice> allDevices = new ConcurrentHashMap<>();
    private final Map<String, ConnectableDevice> compatibleDevices = new ConcurrentHashMap<>();

    private DiscoveryManager(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DiscoveryManager(context);
        }
    }

    /** Made without a context when nothing called init first. */
    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            instance = new DiscoveryManager(null);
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

    public Map<String, ConnectableDevice> getCompatibleDevices() {
        return compatibleDevices;
    }

    /** Called by a provider for each service it found; description holds what it learnt. */
    public void serviceAdded(String filter, ServiceDescription description) {
    }

    /** Called by a provider when a service stopped answering. */
    public void serviceRemoved(String filter, ServiceDescription description) {
    }
}
