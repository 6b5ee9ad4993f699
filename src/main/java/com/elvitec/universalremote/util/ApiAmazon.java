/*
 * Downloads an app catalog as JSON and parses it into str_api_apps, logging the raw body to logcat
 * and to the file logger first. A non-200 status or any exception returns an empty str_api_apps,
 * though Gson still yields null for an empty 200 body.
 */
package com.elvitec.universalremote.util;

import android.util.Log;

import com.bosphere.filelogger.FL;
import com.google.gson.Gson;
import com.elvitec.universalremote.struct.samsung.str_api_apps;
import com.elvitec.universalremote.struct.str_http_response;

import java.util.HashMap;

public class ApiAmazon {

    public static str_api_apps getApps() {
        try {
            HttpRequest request = new HttpRequest();
            str_http_response response = request.GET("https://appcatalog.example/AmazonApps.json", new HashMap<>(), false);
            if (response.getCode() == 200) {
                Gson gson = new Gson();
                Log.i("getApps Amazon", response.getData());
                FL.d("getApps Amazon:", response.getData());
                return gson.fromJson(response.getData(), str_api_apps.class);
            }
            return new str_api_apps();
        } catch (Exception e) {
            return new str_api_apps();
        }
    }
}
