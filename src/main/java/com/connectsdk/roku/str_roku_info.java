package com.connectsdk.roku;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * What a Roku says of itself at GET :8060/query/device-info (read with Simple XML, other elements
 * skipped), and the address it was found at.
 */
@Root(name = "device-info", strict = false)
public class str_roku_info {

    @Element(name = "is-tv", required = false)
    private boolean isTv;

    @Element(name = "is-stick", required = false)
    private boolean isStick;

    private String ip;

    public str_roku_info() {
    }

    public str_roku_info(String ip) {
        this.ip = ip;
    }

    public boolean isTv() {
        return isTv;
    }

    public boolean isStick() {
        return isStick;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
