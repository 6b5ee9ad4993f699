package com.connectsdk.samsung.struct;

/**
 * The decrypted GetDUID answer of an H/J TV; result is the TV's DUID.
 */
public class str_ws_hj_duid extends str_ws_hj_response_decrypt {
    private String result;

    public String getResult() {
        return result;
    }
}
