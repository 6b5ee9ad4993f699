/*
 * Holds a device's build fingerprint, id, manufacturer, model and SDK level in public fields, and
 * toString prints all five.
 */
package com.brimevo;

public class BuildInfo {

    public String fingerprint;
    public String id;
    public String manufacturer;
    public String model;
    public int sdk;


    @Override
    public String toString() {
        return "BuildInfo{" +
                "fingerprint='" + fingerprint + '\'' +
                ", id='" + id + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", model='" + model + '\'' +
                ", sdk=" + sdk +
                '}';
    }
}
