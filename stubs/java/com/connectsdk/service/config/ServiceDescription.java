// Part of the Connect SDK replacement (not served by any registry): what discovery learnt of one
// service of a device (address, port, description XML). Kept with the device when the app saves
// it, so a saved device reconnects without a new search.
package com.connectsdk.service.config;

public class ServiceDescription {
    private String serviceID;
    private String serviceClass;
    private String uuid;
    private String ipAddress;
    private int port;
    private String locationPath;
    private String locationXML;
    private String applicationURL;
    private String friendlyName;
    private String manufacturer;
    private String modelName;
    private String pairingKey;

    public ServiceDescription() {
    }

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    /** The DeviceService class that drives this service. */
    public String getServiceClass() {
        return serviceClass;
    }

    public void setServiceClass(String serviceClass) {
        this.serviceClass = serviceClass;
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /** Path of the description URL (SSDP LOCATION) on the device. */
    public String getLocationPath() {
        return locationPath;
    }

    public void setLocationPath(String locationPath) {
        this.locationPath = locationPath;
    }

    public String getLocationXML() {
        return locationXML;
    }

    public void setLocationXML(String locationXML) {
        this.locationXML = locationXML;
    }

    /** DIAL: the Application-URL header of the description response. */
    public String getApplicationURL() {
        return applicationURL;
    }

    public void setApplicationURL(String applicationURL) {
        this.applicationURL = applicationURL;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /** The key a paired TV gave (webOS client key, Netcast PIN). */
    public String getPairingKey() {
        return pairingKey;
    }

    public void setPairingKey(String pairingKey) {
        this.pairingKey = pairingKey;
    }
}
