package com.elvitec.universalremote.struct;

/**
 * Status code (0 when the request failed) and body text of an HTTP request.
 */
public class str_http_response {
    private final int code;
    private final String data;

    public str_http_response(int code, String data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }
}
