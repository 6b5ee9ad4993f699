/*
 * Read by Gson, so each field name, with its exact capitals, must equal its key in auth_data.
 * Missing keys stay null.
 */
package com.elvitec.universalremote.struct.samsung;

/**
 * Decoded auth_data of H/J pairing step 1.
 */
public class str_api_auth_response_data {
    private String request_id;
    private String GeneratorClientHello;

    public String getRequest_id() {
        return request_id;
    }

    public String getGeneratorClientHello() {
        return GeneratorClientHello;
    }
}
