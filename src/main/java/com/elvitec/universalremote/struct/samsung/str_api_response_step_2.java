package com.elvitec.universalremote.struct.samsung;

/**
 * The TV's answer to H/J pairing step 2: auth_data is a JSON string, decoded into auth_Data.
 */
public class str_api_response_step_2 {
    private String auth_data;
    private str_api_auth_response2_data auth_Data;

    public String getAuth_data() {
        return auth_data;
    }

    public str_api_auth_response2_data getAuth_Data() {
        return auth_Data;
    }

    public void setAuth_Data(str_api_auth_response2_data auth_Data) {
        this.auth_Data = auth_Data;
    }
}
