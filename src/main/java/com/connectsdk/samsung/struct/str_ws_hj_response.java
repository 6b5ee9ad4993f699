package com.connectsdk.samsung.struct;

/**
 * A socket.io event of the H/J TV. Its args are the encrypted body as text, "[n,n,...]".
 */
public class str_ws_hj_response {
    private String args;

    public String getArgs() {
        return args;
    }
}
