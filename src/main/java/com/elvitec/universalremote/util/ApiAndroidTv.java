/*
 * Detects Android TV-style devices and fetches their JSON app catalog. detectAndroidTv probes two
 * description URLs in turn and needs a 200 from either one. getApps parses the catalog on 200 and
 * otherwise returns an empty str_api_apps, also when the request throws.
 */
package com.elvitec.universalremote.util;

import android.util.Log;

import com.bosphere.filelogger.FL;
import com.google.gson.Gson;
import com.elvitec.universalremote.struct.samsung.str_api_apps;
import com.elvitec.universalremote.struct.str_http_response;

import java.util.HashMap;

public class ApiAndroidTv {

    public static boolean detectAndroidTv(String ip) {
        boolean detected = false;
        HttpRequest request = new HttpRequest();
        str_http_response response;

        response = request.GET("http://" + ip + ":49153/nmrDescription.xml", new HashMap<>(), false);
        detected = response.getCode() == 200;

        // The port 8008 probe runs only when port 49153 did not answer 200. This method has no
        // catch, so an unchecked exception from the request reaches the caller.
        if (!detected) {
            response = request.GET("http://" + ip + ":8008/ssdp/device-desc.xml", new HashMap<>(), false);
            detected = response.getCode() == 200;
        }

        return detected;
    }

    public static str_api_apps getApps() {
        try {
            HttpRequest request = new HttpRequest();
            str_http_response response = request.GET("https://appcatalog.example/androidTvApps.json", new HashMap<>(), false);
            if (response.getCode() == 200) {
                Gson gson = new Gson();
                Log.i("getApps AndroidTv", response.getData());
                FL.d("getApps AndroidTv:", response.getData());
                return gson.fromJson(response.getData(), str_api_apps.class);
            }
            return new str_api_apps();
        } catch (Exception e) {
            return new str_api_apps();
        }
    }

}
