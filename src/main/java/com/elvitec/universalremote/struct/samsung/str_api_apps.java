package com.elvitec.universalremote.struct.samsung;

import java.util.ArrayList;
import java.util.List;

/**
 * An app catalogue, as served ({"data":[...]}) and as cached in the preferences.
 */
public class str_api_apps {
    private List<str_api_app> data;

    public str_api_apps() {
        this.data = new ArrayList<>();
    }

    public List<str_api_app> getData() {
        return data;
    }

    public void setData(List<str_api_app> data) {
        this.data = data;
    }
}
