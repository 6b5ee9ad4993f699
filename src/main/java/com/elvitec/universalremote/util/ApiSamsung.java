/*
 * Wraps the HTTP calls made to Samsung TVs and to remote catalog, icon and pairing services, each
 * as a blocking static method that builds its own client. TV calls go to port 8001 for device
 * info, app presence and app launch, and to port 8080 for the PIN page and pairing step 0. The
 * remote pairing resources ServerHello, ClientHello, ServerAck, ClientAck and Session are each
 * posted under one pairingId. Failures come back as values, not exceptions: default objects, null,
 * error strings, or a str_api_server_hello holding the status code.
 */
package com.elvitec.universalremote.util;

import android.util.Log;

import com.connectsdk.samsung.struct.str_app_data_item;
import com.connectsdk.samsung.struct.str_samsung_tv;
import com.google.gson.Gson;
import com.elvitec.universalremote.struct.samsung.str_api_apps;
import com.elvitec.universalremote.struct.samsung.str_api_auth_response2_data;
import com.elvitec.universalremote.struct.samsung.str_api_auth_response_data;
import com.elvitec.universalremote.struct.samsung.str_api_channel_icon;
import com.elvitec.universalremote.struct.samsung.str_api_response_step_1;
import com.elvitec.universalremote.struct.samsung.str_api_response_step_2;
import com.elvitec.universalremote.struct.samsung.str_api_send_step_1;
import com.elvitec.universalremote.struct.samsung.str_api_send_step_2;
import com.elvitec.universalremote.struct.samsung.str_api_server_hello;
import com.elvitec.universalremote.struct.str_http_response;

import java.util.HashMap;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ApiSamsung {

    /**
     * title becomes the last path segment of the icon URL. A non-200 status or any exception gives
     * a str_api_channel_icon built with false; only an empty 200 body can still parse to null.
     */
    public static str_api_channel_icon getChannelIcons(String title) {
        try {
                HttpRequest request = new HttpRequest();
                str_http_response response = request.GET(String.format("https://channels.pairhub.example/%1$s?apikey=YOUR_API_KEY", title), new HashMap<>(), false);
                if (response.getCode() == 200) {
                Gson gson = new Gson();
                Log.i("getChannelIcons", response.getData());
                return gson.fromJson(response.getData(), str_api_channel_icon.class);
            }
            return new str_api_channel_icon(false);
        } catch (Exception e) {
            return new str_api_channel_icon(false);
        }
    }

    /**
     * Reads the TV's JSON description from port 8001 and, on 200, records the ip through
     * setIp(true, ip). Every failure returns str_samsung_tv(false, ip), so the ip is kept either
     * way. If the body parses to null, setIp throws a NullPointerException, and the catch turns
     * that into the same false result.
     */
    public static str_samsung_tv getSamsungTvInfo(String ip) {
        try {
            HttpRequest request = new HttpRequest();
            str_http_response response = request.GET("http://" + ip + ":8001/api/v2/", new HashMap<>(), false);

            if (response.getCode() == 200) {
                Gson gson = new Gson();
                str_samsung_tv samsungTvInfo = gson.fromJson(response.getData(), str_samsung_tv.class);
                samsungTvInfo.setIp(true, ip);
                return samsungTvInfo;
            }

        } catch (Exception e) {
            return new str_samsung_tv(false, ip);
        }
        return new str_samsung_tv(false, ip);
    }

    /**
     * Same pattern as the other catalog fetches: parse on 200, otherwise an empty str_api_apps,
     * including when the request or the parse throws.
     */
    public static str_api_apps getApps() {
        try {
            HttpRequest request = new HttpRequest();
            str_http_response response = request.GET("https://appcatalog.example/apps-20.json", new HashMap<>(), false);
            if (response.getCode() == 200) {
                Gson gson = new Gson();
                Log.i("getApps", response.getData());
                return gson.fromJson(response.getData(), str_api_apps.class);
            }

            return new str_api_apps();

        } catch (Exception e) {
            return new str_api_apps();
        }
    }

    /**
     * Decides whether app is present on the TV. A fixed set of ids returns true with no request.
     * Other ids are looked up at /api/v2/applications/<id>, where 200 means present. Status 0 on
     * the first attempt waits and retries once with isFirst false, so at most two requests are
     * made. Any other outcome, or an exception such as a null app id, returns false.
     */
    public static boolean checkApp(String ip, str_app_data_item app, boolean isFirst) {
        try {
            // these apps are treated as installed without asking the TV
            if (app.getAppId().equals("11101200001") ||
                    app.getAppId().equals("3201907018807") ||
                    app.getAppId().equals("3201807016597") ||
                    app.getAppId().equals("3201512006785") ||
                    app.getAppId().equals("3201910019365") ||
                    app.getAppId().equals("org.tizen.browser") ||
                    app.getAppId().equals("3201710015037") ||
                    app.getAppId().equals("3201710015016") ||
                    app.getAppId().equals("3201910019378") ||
                    app.getAppId().equals("111299001912")
            )
                return true;

            String url = String.format("http://%1$s:8001/api/v2/applications/%2$s", ip, app.getAppId());
            HttpRequest request = new HttpRequest();
            str_http_response response = request.GET(url, new HashMap<>(), true);
            Log.i("checkApp", response.getData());

            if (response.getCode() == 200) {
                return true;
            } else if (response.getCode() == 0 && isFirst) {
                Log.i("APP", "try again... 4s...");
                // Blocks the calling thread for 3000 ms before the second request.
                Thread.sleep(3000);
                return checkApp(ip, app, false);
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Variant of checkApp with a shorter always-true id list and no retry: one GET decides, and
     * 200 means present. Ids such as 3201807016597 or org.tizen.browser, which checkApp accepts
     * without asking, are queried here.
     */
    public static boolean checkAppHJ(String ip, str_app_data_item app) {
        try {
            // these apps are treated as installed without asking the TV
            if(app.getAppId().equals("11101200001")){
                return true;
            }
            if (app.getAppId().equals("3201907018807") ||
                    app.getAppId().equals("3201512006785") ||
                    app.getAppId().equals("3201910019365") ||
                    app.getAppId().equals("111299001912")
                )
                    return true;

            String url = String.format("http://%1$s:8001/api/v2/applications/%2$s", ip, app.getAppId());
            HttpRequest request = new HttpRequest();
            str_http_response response = request.GET(url, new HashMap<>(), false);
            Log.i("checkApp", response.getData());

            if (response.getCode() == 200) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;

        }
    }

    /**
     * Launches an app by POSTing to the TV on port 8001. For id 11101200001 the target is
     * /ws/apps/<apptitle>. Every other id uses /api/v2/applications/<id> and ignores apptitle.
     * Only a 200 returns true; other statuses and exceptions fall through to false.
     */
    public static boolean openApp(String ip, String id, String apptitle) {
        try {
            String url = "";
            String urlV1 = String.format("http://%1$s:8001/api/v2/applications/%2$s", ip, id);

            if (id.equals("11101200001")) {
                    url = String.format("http://%1$s:8001/ws/apps/%2$s", ip, apptitle);
            } else {
                    url = urlV1;
            }

            HttpRequest request = new HttpRequest();
            str_http_response response = request.POST(url, new HashMap<>());

            if (response.getCode() == 200) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Asks the TV to show its pairing PIN. A POST to CloudPINPage that answers 201 returns null at
     * once. Otherwise, including when the POST throws, a GET on the same URL is tried, and a 200
     * there also returns null. A null result therefore means success, while "error request pin"
     * means both attempts failed.
     */
    public static String requestPin(String IP) {
        String url = "";
        try {
            OkHttpClient httpClient = new OkHttpClient();
            url = "http://" + IP + ":8080/ws/apps/CloudPINPage";
            Log.i("HTTP", url);
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "pin4");

            Request okRequest = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("mode", "no-cors")
                    .build();
            Response response = httpClient.newCall(okRequest).execute();
            int responseCode = response.code();
            // Reading the body as a string consumes and closes it, which releases the connection;
            // the text itself is discarded.
            response.body().string();
            if (responseCode == 201) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            OkHttpClient httpClient = new OkHttpClient();
            url = "http://" + IP + ":8080/ws/apps/CloudPINPage";
            Log.i("HTTP", url);

            Request okRequest = new Request.Builder()
                    .url(url)
                            .addHeader("mode", "no-cors")
                            .get()
                    .build();
            Response response = httpClient.newCall(okRequest).execute();
            int responseCode = response.code();
            response.body().string();
            if (responseCode == 200) {
                return null;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "error request pin";
    }

    /**
     * Removes the PIN page by sending DELETE to CloudPINPage/run. The TV's body is returned
     * whatever the status code, so a returned string is not proof of success; only an exception
     * yields "error hide pin".
     */
    public static String hidePin(String IP) {
        String url = "";
        try {
            OkHttpClient httpClient = new OkHttpClient();
            url = "http://" + IP + ":8080/ws/apps/CloudPINPage/run";
            Log.i("HTTP", url);

            Request okRequest = new Request.Builder()
                    .url(url)
                    .delete()
                    .build();

            Response response = httpClient.newCall(okRequest).execute();
            return response.body().string();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "error hide pin";
    }

    /**
     * Starts pairing step 0 on port 8080 for device_id id under the com.samsung.companion app id.
     * The body is returned only on 200. Any other status or an exception leaves the initial
     * "error", which callers have to tell apart from a real body.
     */
    public static String pairing(String id, String IP) {
        String url = "";
        String response = "error";
        try {
            url = "http://" + IP + ":8080/ws/pairing?step=0&app_id=com.samsung.companion&device_id=" + id + "&type=1";
            Log.i("HTTP", url);

            OkHttpClient httpClient = new OkHttpClient();
            Request okRequest = new Request.Builder()
                    .url(url)
                    .addHeader("mode", "no-cors")
                    .get()
                    .build();
            Response responses = httpClient.newCall(okRequest).execute();
            int responseCode = responses.code();
            String body = responses.body().string();
            if (responseCode == 200) {
                response = body;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Posts the PIN as a JSON string literal by wrapping it in double quotes, so pin 5678 is sent
     * as "5678", to ServerHello. On 200 the body is parsed into str_api_server_hello. Otherwise
     * the result is str_api_server_hello(code), where code is still -1 if the request threw before
     * a status arrived.
     */
    public static str_api_server_hello helloServer(String pairingId, String pin) {
        int code = -1;
        String urlServerHello = String.format(Locale.ENGLISH, "https://remote.pairhub.example/pairing?pairingId=%1$s&resource=ServerHello", pairingId);

        try {
            OkHttpClient httpClient = new OkHttpClient();
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "\"" + pin + "\"");
            Request okRequest = new Request.Builder()
                    .url(urlServerHello)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("x-api-guid", "1234")
                    .build();

            Response response = httpClient.newCall(okRequest).execute();
            code = response.code();

            if (code == 200) {
                String res = response.body().string();
                Gson gson = new Gson();
                return gson.fromJson(res, str_api_server_hello.class);
            }
            // Reached only for non-200 statuses; on 200 the body was already read and closed by
            // string() before returning.
            response.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return new str_api_server_hello(code);
    }

    /**
     * Posts the generator to the ClientHello resource, quoted the same way as the pin. The status
     * is not used, and failures are only printed.
     */
    public static void helloClient(String pairingId, String generator) {
        String urlClientHello = String.format(Locale.ENGLISH, "https://remote.pairhub.example/pairing?pairingId=%1$s&resource=ClientHello", pairingId);

        try {
            OkHttpClient httpClient = new OkHttpClient();
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "\"" + generator + "\"");
            Request okRequest = new Request.Builder()
                    .url(urlClientHello)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("x-api-guid", "1234")
                    .build();

            Response response = httpClient.newCall(okRequest).execute();
            response.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts an empty JSON-typed body to ServerAck and follows helloServer's convention: the parsed
     * body on 200, otherwise the status code, or -1 after an exception.
     */
    public static str_api_server_hello ackServer(String pairingId) {
        int code = -1;

        String url = String.format(Locale.ENGLISH, "https://remote.pairhub.example/pairing?pairingId=%1$s&resource=ServerAck", pairingId);

        try {
            OkHttpClient httpClient = new OkHttpClient();
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "");
            Request okRequest = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("x-api-guid", "1234")
                    .build();

            Response response = httpClient.newCall(okRequest).execute();
            code = response.code();
            if (code == 200) {
                String res = response.body().string();
                Gson gson = new Gson();
                return gson.fromJson(res, str_api_server_hello.class);
            }
            response.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new str_api_server_hello(code);
    }

    /**
     * Posts data to ClientAck, quoted as a JSON string like in helloClient. The status is ignored
     * and failures are only printed, so the caller cannot tell whether the post arrived.
     */
    public static void ackClient(String pairingId, String data) {
        String url = String.format(Locale.ENGLISH, "https://remote.pairhub.example/pairing?pairingId=%1$s&resource=ClientAck", pairingId);

        try {
            OkHttpClient httpClient = new OkHttpClient();
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "\"" + data + "\"");
            Request okRequest = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("x-api-guid", "1234")
                    .build();

            Response response = httpClient.newCall(okRequest).execute();
            response.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Posts an empty body to the Session resource. Unlike the other pairing calls, both 200 and
     * 202 are parsed into a str_api_server_hello. Any other status yields
     * str_api_server_hello(code), or -1 after an exception.
     */
    public static str_api_server_hello session(String pairingId) {
        int code = -1;
        String url = String.format(Locale.ENGLISH, "https://remote.pairhub.example/pairing?pairingId=%1$s&resource=Session", pairingId);

        try {
            OkHttpClient httpClient = new OkHttpClient();
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "");
            Request okRequest = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("x-api-guid", "1234")
                    .build();

            Response response = httpClient.newCall(okRequest).execute();
            code = response.code();
            if (code == 200 || code == 202) {
                String res = response.body().string();
                Gson gson = new Gson();
                return gson.fromJson(res, str_api_server_hello.class);
            }
            response.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return new str_api_server_hello(code);
    }

    /**
     * Serializes a str_api_send_step_1 built from id with Gson and posts it to the caller-supplied
     * urlStep1. On 200 the response is decoded twice: first the outer object, then its auth_data
     * value is passed through Gson again into str_api_auth_response_data and stored with
     * setAuth_Data. Any other status or an exception returns null.
     */
    public static str_api_response_step_1 pairingStep1(String urlStep1, String id) {
        Gson gson = new Gson();
        str_api_send_step_1 send = new str_api_send_step_1(id);

        try {
            OkHttpClient httpClient = new OkHttpClient();
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(send));
            Request okRequest = new Request.Builder()
                    .url(urlStep1)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("mode", "no-cors")
                    .build();

            Response response = httpClient.newCall(okRequest).execute();
            if (response.code() == 200) {
                str_api_response_step_1 gson_response = gson.fromJson(response.body().string(), str_api_response_step_1.class);
                // If auth_data is absent or empty, Gson yields null here and that null is what
                // gets stored.
                str_api_auth_response_data auth_data = gson.fromJson(gson_response.getAuth_data(), str_api_auth_response_data.class);
                gson_response.setAuth_Data(auth_data);
                return gson_response;
            }
            response.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Same flow as pairingStep1, except the pin is added to the sent str_api_send_step_2 and the
     * nested auth_data is decoded into str_api_auth_response2_data. It returns null unless the
     * status is 200.
     */
    public static str_api_response_step_2 pairingStep2(String urlStep2, String id, String pin) {
        Gson gson = new Gson();
        str_api_send_step_2 send = new str_api_send_step_2(id, pin);

        try {
            OkHttpClient httpClient = new OkHttpClient();
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(send));
            Request okRequest = new Request.Builder()
                    .url(urlStep2)
                    .post(requestBody)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("mode", "no-cors")
                    .build();

            Response response = httpClient.newCall(okRequest).execute();
            if (response.code() == 200) {
                str_api_response_step_2 gson_response = gson.fromJson(response.body().string(), str_api_response_step_2.class);
                str_api_auth_response2_data auth_data = gson.fromJson(gson_response.getAuth_data(), str_api_auth_response2_data.class);
                gson_response.setAuth_Data(auth_data);
                return gson_response;
            }
            response.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }
}
