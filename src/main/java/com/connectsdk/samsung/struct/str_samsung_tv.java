package com.connectsdk.samsung.struct;

/**
 * A Samsung TV's answer to GET :8001/api/v2/ (its device block), kept with the saved device
 * together with what pairing gave: the token of 2016+ models, the key and session id of H/J
 * models. tizenType is 0 until the app list tells which app protocol the TV speaks.
 */
public class str_samsung_tv {
    private Device device;
    private boolean isSamsung;
    private String ip;
    private String token;
    private String key;
    private String sessionId;
    private int tizenType;

    public str_samsung_tv(boolean isSamsung, String ip) {
        this.isSamsung = isSamsung;
        this.ip = ip;
    }

    public void setIp(boolean isSamsung, String ip) {
        this.isSamsung = isSamsung;
        this.ip = ip;
    }

    public boolean isSamsung() {
        return isSamsung;
    }

    public String getIp() {
        return ip;
    }

    public Device getDevice() {
        return device;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTokenHJ(String sessionId, String key) {
        this.sessionId = sessionId;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getTizenType() {
        return tizenType;
    }

    public void setTizenType(int tizenType) {
        this.tizenType = tizenType;
    }

    public static class Device {
        private boolean FrameTVSupport;
        private boolean TokenAuthSupport;
        private String countryCode;

        public boolean isFrameTVSupport() {
            return FrameTVSupport;
        }

        public boolean isTokenAuthSupport() {
            return TokenAuthSupport;
        }

        public String getCountryCode() {
            return countryCode;
        }
    }
}
