/*
 * Built with the two values and serialised by Gson; the private nested AuthData only supplies the
 * auth_Data object.
 */
package com.elvitec.universalremote.struct.samsung;

/**
 * Body of H/J pairing step 2 to the TV:
 * {"auth_Data":{"auth_type":"SPC","request_id":...,"ServerAckMsg":...}}.
 */
public class str_api_send_step_2 {
    private final AuthData auth_Data;

    public str_api_send_step_2(String requestId, String serverAckMsg) {
        this.auth_Data = new AuthData(requestId, serverAckMsg);
    }

    /**
     * Field names are the JSON keys exactly, capitals included, so renaming any of them changes
     * the body the TV receives.
     */
    private static class AuthData {
        private final String auth_type = "SPC";
        private final String request_id;
        private final String ServerAckMsg;

        AuthData(String requestId, String serverAckMsg) {
            this.request_id = requestId;
            this.ServerAckMsg = serverAckMsg;
        }
    }
}
