/*
 * Holds one app entry as Gson reads it from the catalogue JSON. The field names are the JSON keys,
 * so renaming a field leaves it null. getCountryList turns the raw country text into a list.
 */
package com.elvitec.universalremote.struct.samsung;

import java.util.ArrayList;
import java.util.List;

/**
 * One catalogue entry. country is a comma-separated list of country codes; an app without one is
 * offered everywhere.
 */
public class str_api_app {
    private String appId;
    private String name;
    private String app_type;
    private String icon;
    private String icon5x;
    private String country;
    private String asin;
    private String appLink;

    public String getAppId() {
        return appId;
    }

    public String getName() {
        return name;
    }

    public String getApp_type() {
        return app_type;
    }

    public String getIcon() {
        return icon;
    }

    public String getIcon5x() {
        return icon5x;
    }

    public String getCountry() {
        return country;
    }

    public String getAsin() {
        return asin;
    }

    public String getAppLink() {
        return appLink;
    }

    /**
     * Splits on commas, trims each code and drops empty pieces, so " US, ,DE " gives [US, DE]. A
     * null country gives an empty list.
     */
    public List<String> getCountryList() {
        List<String> list = new ArrayList<>();
        if (country != null) {
            for (String code : country.split(",")) {
                if (code.trim().length() != 0) {
                    list.add(code.trim());
                }
            }
        }
        return list;
    }
}
