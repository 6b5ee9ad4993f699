// Part of the Connect SDK replacement (not served by any registry): a way of finding services on
// the network. It searches for the filters it is given and reports each service it finds or
// loses to the manager.
package com.connectsdk.discovery;

public interface DiscoveryProvider {
    void setManager(DiscoveryManager manager);

    void addDeviceFilter(String filter);

    void removeDeviceFilter(String filter);

    boolean isEmpty();

    void start();

    void stop();
}
