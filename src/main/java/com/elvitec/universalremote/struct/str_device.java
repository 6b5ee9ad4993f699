package com.elvitec.universalremote.struct;

import com.connectsdk.str_tv;

/**
 * One row of the device lists: a TV, a header title, or one of the action rows.
 */
public class str_device {

    public enum Type {
        TYPE_HEADER,
        TYPE_DEVICE,
        TYPE_ADD,
        TYPE_DIRECT_API,
        TYPE_SEARCH
    }

    private final Type type;
    private str_tv tv;
    private String title;

    /** The search row. */
    public str_device() {
        this.type = Type.TYPE_SEARCH;
    }

    public str_device(str_tv tv) {
        this.type = Type.TYPE_DEVICE;
        this.tv = tv;
    }

    public str_device(Type type) {
        this.type = type;
    }

    /** A header row with its title. */
    public str_device(String title) {
        this.type = Type.TYPE_HEADER;
        this.title = title;
    }

    public Type getType() {
        return type;
    }

    public str_tv getTv() {
        return tv;
    }

    public String getTitle() {
        return title;
    }
}
