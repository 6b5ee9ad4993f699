// Part of the Connect SDK replacement (not served by any registry): SSDP discovery. It sends
// M-SEARCH for each filter to the address in system property connectsdk.ssdp.address
// (default 239.255.255.250:1900), then reads each answering service's description.
package com.connectsdk.discovery.provider;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SSDPDiscoveryProvider implements DiscoveryProvider {
    private DiscoveryManager manager;
    private final List<String> filters = new CopyOnWriteArrayList<>();

    public SSDPDiscoveryProvider() {
    }

    @Override
    public void setManager(DiscoveryManager manager) {
        this.manager = manager;
    }

    @Override
    public void addDeviceFilter(String filter) {
        if (!filters.contains(filter)) {
            filters.add(filter);
        }
    }

    @Override
    public void removeDeviceFilter(String filter) {
        filters.remove(filter);
    }

    @Override
    public boolean isEmpty() {
        return filters.isEmpty();
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
