/*
 * This is a Gson target, so the field names, capitals included, must match the auth_data keys.
 * Absent keys leave fields null.
 */
package com.elvitec.universalremote.struct.samsung;

/**
 * Decoded auth_data of H/J pairing step 2.
 */
public class str_api_auth_response2_data {
    private String ClientAckMsg;
    private String session_id;

    public String getClientAckMsg() {
        return ClientAckMsg;
    }

    public String getSession_id() {
        return session_id;
    }
}
