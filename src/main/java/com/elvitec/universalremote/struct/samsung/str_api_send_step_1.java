/*
 * Exists only to be serialised by Gson into the step-1 request body; the nested AuthData supplies
 * the auth_Data level.
 */
package com.elvitec.universalremote.struct.samsung;

/**
 * Body of H/J pairing step 1 to the TV: {"auth_Data":{"auth_type":"SPC","GeneratorServerHello":...}}.
 */
public class str_api_send_step_1 {
    private final AuthData auth_Data;

    public str_api_send_step_1(String generatorServerHello) {
        this.auth_Data = new AuthData(generatorServerHello);
    }

    private static class AuthData {
        /**
         * Gson reads fields reflectively, so this constant is written into the JSON like the other
         * fields.
         */
        private final String auth_type = "SPC";
        private final String GeneratorServerHello;

        AuthData(String generatorServerHello) {
            this.GeneratorServerHello = generatorServerHello;
        }
    }
}
