package com.elvitec.universalremote.util;

import android.util.Log;

import com.bosphere.filelogger.FL;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.google.gson.Gson;
import com.elvitec.universalremote.struct.samsung.str_api_apps;
import com.elvitec.universalremote.struct.str_http_response;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ApiLg {

    /**
     * Fetches the LG app catalog (icons for the TV's own app list). A non-200 status or any
     * exception returns an empty str_api_apps.
     */
    public static str_api_apps getApps() {
        try {
            HttpRequest request = new HttpRequest();
            str_http_response response = request.GET("https://appcatalog.example/lgApps.json", new HashMap<>(), false);
            if (response.getCode() == 200) {
                Gson gson = new Gson();
                Log.i("getApps Lg", response.getData());
                FL.d("getApps Lg:", response.getData());
                return gson.fromJson(response.getData(), str_api_apps.class);
            }
            return new str_api_apps();
        } catch (Exception e) {
            return new str_api_apps();
        }
    }

    /**
     * Sends a plain GET to the base URL of the device's "Netcast TV" or else "webOS TV" service
     * and returns true when the TV answers, whatever the status: the services serve their own
     * paths, not the base URL. The 2-second timeouts bound how long this blocks. Timeouts and
     * refused connections surface as IOException.
     */
    public static boolean checkIp(ConnectableDevice tv) throws IOException {
        DeviceService lgService = tv.getServiceByName("Netcast TV");
        if (lgService == null) {
            lgService = tv.getServiceByName("webOS TV");
        }
        String BASE_URL = "http://" + lgService.getServiceDescription().getIpAddress() + ":" + lgService.getServiceDescription().getPort();

        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .writeTimeout(2, TimeUnit.SECONDS)
                .readTimeout(2, TimeUnit.SECONDS)
                .build();

        final Request request = new Request.Builder()
                .url(BASE_URL)
                .build();

        Response response = client
                .newCall(request)
                .execute();

        // The body is never read, so the response is closed here to release its connection.
        response.close();
        return true;
    }
}
