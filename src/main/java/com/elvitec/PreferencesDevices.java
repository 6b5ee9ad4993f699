package com.elvitec;

import android.content.Context;
import android.content.SharedPreferences;

import com.brimevo.str_android_tv;
import com.connectsdk.str_tv;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The device lists, each a Gson JSON array in its own SharedPreferences file named by
 * PrefDevices.getType(): FOUND (found by this search), DLNA (TVs a stick can be assigned to) and
 * USER (the saved TVs). The USER file also holds the current device id and whether that TV is on,
 * so clearing it forgets both.
 */
public class PreferencesDevices {

    public enum PrefDevices {
        FOUND("pref_devices_found.dat"),
        DLNA("pref_devices_dlna.dat"),
        USER("pref_devices_user.dat");

        private final String type;

        PrefDevices(String type) {
            this.type = type;
        }

        /** The SharedPreferences file of this list. */
        public String getType() {
            return type;
        }
    }

    private final String pref_devices = "pref_devices";
    private final String pref_current = "pref_current";
    private final String pref_power = "pref_power";

    private final Context context;

    public PreferencesDevices(Context context) {
        this.context = context;
    }

    /** Makes the saved TV with this id current; power is whether it is on now. 0 is none. */
    public void setCurrent(long itemId, boolean power) {
        SharedPreferences pref = context.getSharedPreferences(PrefDevices.USER.getType(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong(pref_current, itemId);
        edit.putBoolean(pref_power, power);
        edit.apply();
    }

    public long getCurrent() {
        SharedPreferences pref = context.getSharedPreferences(PrefDevices.USER.getType(), Context.MODE_PRIVATE);
        return pref.getLong(pref_current, 0);
    }

    public boolean getAppPower() {
        SharedPreferences pref = context.getSharedPreferences(PrefDevices.USER.getType(), Context.MODE_PRIVATE);
        return pref.getBoolean(pref_power, false);
    }

    /** The current saved TV, or null when none is set or it is no longer saved. */
    public str_tv getCurrentDevice() {
        return getUserDevice(getCurrent());
    }

    public str_tv getUserDevice(long id) {
        List<str_tv> devices = getDevices(PrefDevices.USER);
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getDeviceListId() == id) {
                return devices.get(i);
            }
        }
        return null;
    }

    /** Removes the saved TV with this id; false when there was none. The current id is kept. */
    public boolean deviceDelete(long id) {
        List<str_tv> devices = getDevices(PrefDevices.USER);
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getDeviceListId() == id) {
                devices.remove(i);
                setDevices(devices, PrefDevices.USER);
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the entry with the same id by the given device and returns the list. A device not
     * in the list is not added.
     */
    public List<str_tv> updateDevice(str_tv device, PrefDevices type) {
        List<str_tv> devices = getDevices(type);
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getDeviceListId() == device.getDeviceListId()) {
                devices.set(i, device);
                setDevices(devices, type);
                break;
            }
        }
        return devices;
    }

    /** Stores the Android TV protocol version on the saved TV with this id, if it is saved. */
    public void setAndroidTvVersionProtocol(long id, int version) {
        str_tv device = getUserDevice(id);
        if (device != null) {
            device.setAndroidTv(new str_android_tv(version));
            updateDevice(device, PrefDevices.USER);
        }
    }

    public void setDevices(List<str_tv> devices, PrefDevices type) {
        SharedPreferences pref = context.getSharedPreferences(type.getType(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(pref_devices, gson().toJson(devices));
        edit.apply();
    }

    public String getDevicesJson(PrefDevices type) {
        SharedPreferences pref = context.getSharedPreferences(type.getType(), Context.MODE_PRIVATE);
        return pref.getString(pref_devices, "[]");
    }

    public List<str_tv> getDevices(PrefDevices type) {
        List<str_tv> devices = gson().fromJson(getDevicesJson(type), new TypeToken<List<str_tv>>(){}.getType());
        return devices == null ? new ArrayList<>() : devices;
    }

    private Gson gson() {
        return new Gson();
    }
}
