package com.connectsdk.samsung.struct;

/**
 * A country as the Samsung app catalogue knows it: its name, its two-letter code (as the
 * catalogue's country lists hold it) and the region code that ends a Samsung model name.
 */
public class str_country {
    private final String name;
    private final String code;
    private final String tvcode;

    public str_country(String name, String code, String tvcode) {
        this.name = name;
        this.code = code;
        this.tvcode = tvcode;
    }

    public String getCode() {
        return code;
    }

    public String getTvcode() {
        return tvcode;
    }
}
