/*
 * Replacement for the network-tools library's Wake-on-LAN sender (not served by a registry here):
 * sends the standard magic packet (6 x 0xFF, then the MAC 16 times) over UDP to port 9. The system
 * property networktools.wol.address, when set, replaces the address the caller names (e.g. the
 * broadcast address) so that runs and tests send it to this machine.
 */
package com.stealthcopter.networktools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class WakeOnLan {

    public static final int DEFAULT_PORT = 9;

    public static void sendWakeOnLan(String ipAddress, String macStr) throws IOException {
        String[] hex = macStr.split("[:\\-]");
        if (hex.length != 6) {
            throw new IllegalArgumentException("Invalid MAC address: " + macStr);
        }
        byte[] mac = new byte[6];
        for (int i = 0; i < 6; i++) {
            mac[i] = (byte) Integer.parseInt(hex[i], 16);
        }
        byte[] packet = new byte[6 + 16 * mac.length];
        for (int i = 0; i < 6; i++) {
            packet[i] = (byte) 0xff;
        }
        for (int i = 6; i < packet.length; i += mac.length) {
            System.arraycopy(mac, 0, packet, i, mac.length);
        }
        String target = System.getProperty("networktools.wol.address", ipAddress);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.send(new DatagramPacket(packet, packet.length, InetAddress.getByName(target), DEFAULT_PORT));
        }
    }
}
