package com.connectsdk.samsung.old;

import android.util.Base64;

import com.elvitec.CommandUniversal;

import java.nio.charset.StandardCharsets;

/**
 * Frames of the pre-2014 Samsung remote protocol (TCP 55000). Each frame is a type char, the
 * sender's app string and a payload, both preceded by their length as two chars (little endian).
 * Strings inside a payload are Base64, preceded by their length the same way. The chars stand for
 * bytes (0-255).
 */
public class RequestBuilder {
    private static final String APP_STRING = "iphone..iapp.samsung";

    private final String appName;
    private final String name;
    private final String ip;

    public RequestBuilder(String appName, String name, String ip) {
        this.appName = appName;
        this.name = name;
        this.ip = ip;
    }

    /**
     * The access request the TV shows to its user: the remote's ip, id and name.
     */
    public String getFirstPart() {
        return frame((char) 0x00, "" + (char) 0x64 + (char) 0x00 + base64(ip) + base64(appName) + base64(name));
    }

    /**
     * The frame the TV expects after the access request and before each key.
     */
    public String getSecondPart() {
        return frame((char) 0x00, "" + (char) 0xc8 + (char) 0x00);
    }

    public String getCommandString(Command command) {
        return keyFrame(command.name());
    }

    public String getCommandString(CommandUniversal command) {
        return keyFrame(command.name());
    }

    public String getTextString(String text) {
        return frame((char) 0x01, "" + (char) 0x01 + (char) 0x00 + base64(text));
    }

    private String keyFrame(String key) {
        return frame((char) 0x00, "" + (char) 0x00 + (char) 0x00 + (char) 0x00 + base64(key));
    }

    private static String frame(char type, String payload) {
        return type + length(APP_STRING) + APP_STRING + length(payload) + payload;
    }

    private static String base64(String value) {
        String encoded = Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return length(encoded) + encoded;
    }

    private static String length(String value) {
        return "" + (char) (value.length() & 0xff) + (char) ((value.length() >> 8) & 0xff);
    }
}
