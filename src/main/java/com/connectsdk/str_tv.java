package com.connectsdk;

import com.brimevo.str_android_tv;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.roku.str_roku_info;
import com.connectsdk.samsung.struct.str_samsung_tv;

/**
 * A TV as the app lists and saves it (found, DLNA and user lists): how it was found, its brand
 * details, the user's settings for it and the Connect SDK device that drives it. device_list_id
 * is -1 until the TV is paired and saved.
 */
public class str_tv {

    public enum DeviceType {
        TYPE_TIZEN_OLD,
        TYPE_TIZEN_HJ,
        TYPE_TIZEN_NEW,
        TYPE_WEBOS,
        TYPE_NETCAST,
        TYPE_ROKU,
        TYPE_ANDROID_TV,
        TYPE_AMAZON_ADB,
        TYPE_HISENSE,
        TYPE_DLNA,
        TYPE_UNKNOWN,
        TYPE_WAIT
    }

    private long device_list_id;
    private String uuid;
    private String ip;
    private String mac;
    private String name;
    private String model;
    private DeviceType type;
    private ConnectableDevice device;
    private String nameCustom;
    private boolean isStatic;
    private String staticIp;
    private str_samsung_tv samsungTv;
    private str_roku_info rokuInfo;
    private str_android_tv androidTv;
    private str_tv assignTv;

    public str_tv(long device_list_id, String ip, String mac, String name, String model, DeviceType type, ConnectableDevice device) {
        this.device_list_id = device_list_id;
        this.ip = ip;
        this.mac = mac;
        this.name = name;
        this.model = model;
        this.type = type;
        this.device = device;
        this.uuid = device.getId();
    }

    public str_tv(long device_list_id, String ip, String mac, String name, String model, DeviceType type, ConnectableDevice device, str_samsung_tv samsungTv) {
        this(device_list_id, ip, mac, name, model, type, device);
        this.samsungTv = samsungTv;
    }

    public str_tv(long device_list_id, String ip, String mac, String name, String model, DeviceType type, ConnectableDevice device, str_roku_info rokuInfo) {
        this(device_list_id, ip, mac, name, model, type, device);
        this.rokuInfo = rokuInfo;
    }

    public long getDeviceListId() {
        return device_list_id;
    }

    public void setDevice_list_id(long device_list_id) {
        this.device_list_id = device_list_id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /** The address to connect to: the static IP the user set, else the discovered one. */
    public String getIpConnect() {
        return isStatic ? staticIp : ip;
    }

    /** The name the TV gives itself. */
    public String getName() {
        return name;
    }

    /** The name the user gave the TV, else its own. */
    public String getNameCustom() {
        return nameCustom == null || nameCustom.length() == 0 ? name : nameCustom;
    }

    public void setNameCustom(String nameCustom) {
        this.nameCustom = nameCustom;
    }

    public DeviceType getType() {
        return type;
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    public ConnectableDevice getDevice() {
        return device;
    }

    public void setDevice(ConnectableDevice device) {
        this.device = device;
    }

    public boolean isStatic() {
        return isStatic;
    }

    public void setStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }

    public String getStaticIp() {
        return staticIp;
    }

    public void setStaticIp(String staticIp) {
        this.staticIp = staticIp;
    }

    public str_samsung_tv getSamsungTv() {
        return samsungTv;
    }

    public str_roku_info getRokuInfo() {
        return rokuInfo;
    }

    public str_android_tv getAndroidTv() {
        return androidTv;
    }

    public void setAndroidTv(str_android_tv androidTv) {
        this.androidTv = androidTv;
    }

    /** The TV that a stick (Roku stick, Android TV box, Fire TV) drives for volume and power. */
    public str_tv getAssignTv() {
        return assignTv;
    }

    public void setAssignTv(str_tv assignTv) {
        this.assignTv = assignTv;
    }
}
