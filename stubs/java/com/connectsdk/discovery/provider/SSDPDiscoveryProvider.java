// Part of the Connect SDK replacement (not served by any registry): SSDP discovery. Every 10 s it
// sends an M-SEARCH for each filter to the address in system property connectsdk.ssdp.address
// (default 239.255.255.250:1900), reads the description of each service that answers and reports
// it to the manager; a service that stops answering for 30 s is reported lost.
package com.connectsdk.discovery.provider;

import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.service.config.ServiceDescription;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A daemon thread owns the socket: each 10 s round sends one M-SEARCH per filter and drops
 * services unseen for three rounds, and between rounds it reads answers with a 500 ms timeout, so
 * the close done by stop() ends the loop. Each new filter-and-host pair has its description
 * fetched once on the background pool before it is reported; found holds the pair first with a
 * null description, so repeated answers during the fetch only refresh lastSeen.
 */
public class SSDPDiscoveryProvider implements DiscoveryProvider {
    private static final long INTERVAL = 10000;

    private DiscoveryManager manager;
    private final List<String> filters = new CopyOnWriteArrayList<>();
    /** "filter ip" → found service; a null description while its description is being read */
    private final Map<String, Found> found = new ConcurrentHashMap<>();
    private volatile DatagramSocket socket;

    private static class Found {
        volatile long lastSeen = System.currentTimeMillis();
        volatile ServiceDescription description;
    }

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
    public synchronized void start() {
        if (socket != null) {
            return;
        }
        try {
            final DatagramSocket s = new DatagramSocket();
            s.setSoTimeout(500);
            socket = s;
            Thread thread = new Thread(() -> search(s), "ssdp-discovery");
            thread.setDaemon(true);
            thread.start();
        } catch (Exception e) {
            manager.discoveryFailed(e);
        }
    }

    @Override
    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    private void search(DatagramSocket s) {
        String[] target = System.getProperty("connectsdk.ssdp.address", "239.255.255.250:1900").split(":");
        long next = 0;
        byte[] buffer = new byte[4096];
        while (!s.isClosed()) {
            try {
                if (System.currentTimeMillis() >= next) {
                    next = System.currentTimeMillis() + INTERVAL;
                    InetAddress address = InetAddress.getByName(target[0]);
                    for (String filter : filters) {
                        byte[] bytes = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: "
                                + filter + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                        s.send(new DatagramPacket(bytes, bytes.length, address, Integer.parseInt(target[1])));
                    }
                    removeLost();
                }
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    s.receive(packet);
                } catch (SocketTimeoutException timeout) {
                    continue;
                }
                answer(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                if (!s.isClosed()) {
                    manager.discoveryFailed(e);
                    stop();
                }
            }
        }
    }

    private void answer(String message) {
        final String st = header(message, "ST");
        final String location = header(message, "LOCATION");
        final String usn = header(message, "USN");
        // Only search responses, which carry ST, get past this check; NOTIFY announcements use NT
        // instead, so unlike Connect SDK an ssdp:byebye never removes a service, and a lost
        // service is noticed only by removeLost after 30 s without an answer.
        if (st == null || location == null || !filters.contains(st)) {
            return;
        }
        final URI uri = URI.create(location);
        String key = st + " " + uri.getHost();
        Found service = found.get(key);
        if (service != null) {
            service.lastSeen = System.currentTimeMillis();
            return;
        }
        final Found added = new Found();
        found.put(key, added);
        Util.runInBackground(() -> {
            try {
                Util.Response response = Util.http("GET", location, null, null, null);
                if (response.code != 200) {
                    throw new java.io.IOException("HTTP " + response.code + " from " + location);
                }
                ServiceDescription description = new ServiceDescription();
                description.setIpAddress(uri.getHost());
                description.setPort(uri.getPort() > 0 ? uri.getPort() : 80);
                description.setLocationPath((uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
                description.setLocationXML(response.body);
                description.setApplicationURL(response.header("Application-URL"));
                Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(response.body.getBytes(StandardCharsets.UTF_8)));
                description.setFriendlyName(text(xml, "friendlyName"));
                description.setManufacturer(text(xml, "manufacturer"));
                description.setModelName(text(xml, "modelName"));
                String uuid = usn != null && usn.startsWith("uuid:") ? usn.substring(5).split("::")[0] : text(xml, "UDN");
                description.setUUID(uuid != null && uuid.startsWith("uuid:") ? uuid.substring(5) : uuid);
                added.description = description;
                manager.serviceAdded(st, description);
            } catch (Exception e) {
                // A description that can't be read is asked for again after the next answer.
                found.remove(key);
                android.util.Log.w("SSDPDiscoveryProvider", "description of " + location + ": " + e);
            }
        });
    }

    private void removeLost() {
        long limit = System.currentTimeMillis() - 3 * INTERVAL;
        for (Map.Entry<String, Found> entry : found.entrySet()) {
            Found service = entry.getValue();
            if (service.description != null && service.lastSeen < limit) {
                found.remove(entry.getKey());
                manager.serviceRemoved(service.description);
            }
        }
    }

    private static String text(Document xml, String tag) {
        NodeList nodes = xml.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
