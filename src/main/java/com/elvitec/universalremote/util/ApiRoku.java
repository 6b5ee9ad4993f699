/*
 * Queries Roku devices over HTTP. getRokuInfo reads the device-info XML from port 8060 and maps it
 * onto str_roku_info with Simple XML, returning null on a non-200 status or any error. checkIp
 * instead takes the address and port stored in a ConnectableDevice's Roku service and reports
 * whether that base URL answers 200.
 */
package com.elvitec.universalremote.util;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.roku.str_roku_info;
import com.connectsdk.service.DeviceService;
import com.elvitec.universalremote.struct.str_http_response;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ApiRoku {

    public static str_roku_info getRokuInfo(String ip) {
        try {
            HttpRequest request = new HttpRequest();
            str_http_response response = request.GET("http://" + ip + ":8060/query/device-info", new HashMap<>(), false);

            if (response.getCode() == 200) {
                Serializer serialize = new Persister();
                return serialize.read(str_roku_info.class, response.getData());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Connection failures and timeouts surface as exceptions rather than as false. Each of the
     * connect, write and read phases is capped at 2 seconds, so an unreachable device fails within
     * a few seconds.
     */
    public static boolean checkIp(ConnectableDevice tv) throws IOException, NoSuchAlgorithmException, KeyManagementException {
            DeviceService rokuService = tv.getServiceByName("Roku");
            int PORT = rokuService.getServiceDescription().getPort();
            String BASE_URL = "http://" + rokuService.getServiceDescription().getIpAddress() + ":" + PORT;

            final OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(2, TimeUnit.SECONDS)
                    .writeTimeout(2, TimeUnit.SECONDS)
                    .readTimeout(2, TimeUnit.SECONDS)
                    .build();

            final Request request = new Request.Builder()
                    .url( BASE_URL )
                    .build();

            Response response = client
                .newCall(request)
                .execute();

            boolean working = response.code() == 200;
            // The status is read before closing, so the connection is released while the result is
            // still available.
            response.close();
            return working;
    }
}
