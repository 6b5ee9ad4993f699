/*
 * Sends blocking HTTP GET and POST calls through OkHttp and packs the status code and body text
 * into str_http_response. Both methods append the parameters as a URL-encoded query string built
 * by getPostDataString and create a new client for each call. Both catch every exception, so a
 * failure shows up as status 0 with an empty body instead of a thrown error.
 */
package com.elvitec.universalremote.util;

import android.util.Log;

import com.elvitec.universalremote.struct.str_http_response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRequest {

    public str_http_response GET(String url, HashMap<String, String> requestParams, boolean init) {
        int status = 0;
        String response = "";
        OkHttpClient client;
        try {
            url += (requestParams == null || requestParams.isEmpty()) ? "" : ("?" + getPostDataString(requestParams));
            Log.i("HTTP", url);
            // When init is true, the connect, write and read timeouts are 12 seconds each instead
            // of 10.
            client = new OkHttpClient.Builder()
                    .connectTimeout(init ? 12 : 10, TimeUnit.SECONDS)
                    .writeTimeout(init ? 12 : 10, TimeUnit.SECONDS)
                    .readTimeout(init ? 12 : 10, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            // execute blocks the calling thread until a response arrives or a timeout fires; if it
            // throws, status stays 0 and the body stays "".
            Response httpResponse = client.newCall(request).execute();
            status = httpResponse.code();
            response = httpResponse.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("HTTP", response + " ");
        return new str_http_response(status, response);
    }

    public str_http_response POST(String url, HashMap<String, String> requestParams) {
        int status = 0;
        String response = "";
        OkHttpClient client;
        try {
            url += (requestParams == null || requestParams.isEmpty()) ? "" : ("?" + getPostDataString(requestParams));
            Log.i("HTTP", url);
            // The request body is an empty JSON string. As in GET, the parameters travel in the
            // query string, and this client uses OkHttp's default timeouts.
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, "");
            client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Response httpResponse = client.newCall(request).execute();
            status = httpResponse.code();
            response = httpResponse.body().string();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i("HTTP", response + " ");
        return new str_http_response(status, response);
    }

    /**
     * Keys and values are URL-encoded as UTF-8 and joined with "&", e.g. {q=a b} gives "q=a+b".
     * The order follows HashMap iteration rather than insertion, and a null value makes encode
     * throw, which both callers catch.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }
}
