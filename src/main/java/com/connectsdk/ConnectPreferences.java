package com.connectsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Remembers the MAC address of each TV by its IP, for Wake-on-LAN. The address is read from the
 * system's ARP table while the TV is reachable and kept in "pref_connect.dat", so it is still known
 * when the TV is off.
 */
public class ConnectPreferences {
    private final String pref_file = "pref_connect.dat";
    private final String pref_mac = "pref_mac_";

    private final Context context;

    public ConnectPreferences(Context context) {
        this.context = context;
    }

    /**
     * The ARP table's current entry wins and is stored; otherwise the stored one is returned, or
     * null when the TV was never seen.
     */
    public String getMacAddress(String ip) {
        SharedPreferences pref = context.getSharedPreferences(pref_file, Context.MODE_PRIVATE);
        String mac = readArp(ip);
        if (mac != null) {
            pref.edit().putString(pref_mac + ip, mac).apply();
            return mac;
        }
        return pref.getString(pref_mac + ip, null);
    }

    /**
     * /proc/net/arp lines: IP address, HW type, flags, HW address, mask, device. An incomplete
     * entry has the all-zero address. Unreadable on newer Android, where null is returned.
     */
    private String readArp(String ip) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/net/arp"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 4 && parts[0].equals(ip)
                        && parts[3].matches("([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}")
                        && !parts[3].equals("00:00:00:00:00:00")) {
                    return parts[3];
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
