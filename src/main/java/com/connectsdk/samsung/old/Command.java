package com.connectsdk.samsung.old;

import com.elvitec.CommandUniversal;

/**
 * Keys that the Samsung code sends by name: over TCP 55000 to pre-2014 TVs (RequestBuilder) and,
 * encrypted, over the socket.io connection of H/J TVs (getCommandJH).
 */
public enum Command {
    KEY_POWER,
    KEY_POWEROFF;

    /**
     * The socket.io frame that presses this key on an H/J TV, framed as CommandUniversal frames
     * its keys.
     */
    public String getCommandJH(String duid, String aesKey, String sessionId) throws Exception {
        return CommandUniversal.valueOf(name()).getCommandJH(duid, aesKey, sessionId);
    }
}
