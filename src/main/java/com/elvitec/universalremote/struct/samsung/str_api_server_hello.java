package com.elvitec.universalremote.struct.samsung;

/**
 * Answer of the H/J pairing helper: the TV URL to post the next step to (with {IpOfTv} and
 * {SameIdOfYourChoice} to fill in), the data to post there, and at the end the session key. code
 * holds the HTTP status, or -1, when the helper gave no answer.
 */
public class str_api_server_hello {
    private int code;
    private String url;
    private String data;
    private String key;

    public str_api_server_hello(int code) {
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public String getData() {
        return data;
    }

    public String getKey() {
        return key;
    }
}
