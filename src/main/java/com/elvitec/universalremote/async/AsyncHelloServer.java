/*
 * Runs a multi-step pairing handshake with a Samsung TV on a background thread and reports the
 * outcome once. The constructor starts a static nested AsyncTask. Its doInBackground calls the
 * ApiSamsung steps in a fixed order, feeding fields from each response into the next call, and
 * keeps the session id and key. Its onPostExecute then hands an error code and those two strings
 * to the abstract callback that callers implement.
 */
package com.elvitec.universalremote.async;

import android.os.AsyncTask;

import com.bosphere.filelogger.FL;
import com.google.gson.Gson;
import com.elvitec.universalremote.struct.samsung.str_api_response_step_1;
import com.elvitec.universalremote.struct.samsung.str_api_response_step_2;
import com.elvitec.universalremote.struct.samsung.str_api_server_hello;
import com.elvitec.universalremote.util.ApiSamsung;

public abstract class AsyncHelloServer {

    /**
     * Each new instance makes exactly one pairing attempt. THREAD_POOL_EXECUTOR lets several
     * attempts run in parallel instead of queuing one after another.
     */
    public AsyncHelloServer(String id, String ip, String pin, String android_id) {
        new AsyncHelloServer.Task(id, ip, pin, android_id, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class Task extends AsyncTask<Void, Void, Integer> {

        private final String id;
        private final String ip;
        private final String pin;
        private final String android_id;
        private final AsyncHelloServer parent;
        /**
         * These are set only after every step succeeds, so on failure the callback receives null
         * for both.
         */
        private String resultSessionId;
        private String resultKey;

        Task(String id, String ip, String pin, String android_id, AsyncHelloServer parent) {
            this.parent = parent;
            this.id = id;
            this.ip = ip;
            this.pin = pin;
            this.android_id = android_id;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {

                Gson gson = new Gson();

                FL.d("paring", "-------------------");
                FL.d("paring", "--start--");
                FL.d("paring", "-------------------");

                // id appears only in log lines and never changes any request.
                FL.d("pairingId", "id: " + id + ", android_id: " + android_id);

                FL.d("paring", "-------------------");

                // The call order is the handshake itself: later steps consume fields from earlier
                // responses, for example pairingStep2 needs request_id from step 1 plus data from
                // ackServer. Reordering or skipping a step breaks the chain.
                ApiSamsung.pairing(android_id, ip);
                FL.d("paring", "-------------------");

                str_api_server_hello response = ApiSamsung.helloServer(android_id, pin);
                FL.d("paring", "-------------------");

                // Fills the server's URL template: each {IpOfTv} becomes ip and each
                // {SameIdOfYourChoice} becomes android_id.
                String urlStep1 = response.getUrl().replace("{IpOfTv}", ip).replace("{SameIdOfYourChoice}", android_id);
                FL.d("paring", "urlStep1: " + urlStep1);
                FL.d("paring", "-------------------");

                str_api_response_step_1 responseStep1 = ApiSamsung.pairingStep1(urlStep1, response.getData());
                FL.d("paring", "responseStep1: " + gson.toJson(responseStep1));
                FL.d("paring", "-------------------");

                ApiSamsung.helloClient(android_id, responseStep1.getAuth_Data().getGeneratorClientHello());
                FL.d("paring", "-------------------");

                response = ApiSamsung.ackServer(android_id);
                FL.d("paring", "-------------------");

                String urlStep2 = response.getUrl().replace("{IpOfTv}", ip).replace("{SameIdOfYourChoice}", android_id);
                FL.d("paring", "urlStep2: " + urlStep2);
                FL.d("paring", "-------------------");

                str_api_response_step_2 responseStep2 = ApiSamsung.pairingStep2(urlStep2, responseStep1.getAuth_Data().getRequest_id(), response.getData());
                FL.d("paring", "-------------------");

                ApiSamsung.ackClient(android_id, responseStep2.getAuth_Data().getClientAckMsg());
                FL.d("paring", "-------------------");

                response = ApiSamsung.session(android_id);
                FL.d("paring", "-------------------");

                // The session id comes from step 2's auth data, while the key comes from the final
                // session() response.
                resultSessionId = responseStep2.getAuth_Data().getSession_id();
                resultKey = response.getKey();

                FL.d("paring", "save to : " + id);
                FL.d("paring", "--END--");

            } catch (Exception e) {
                // An exception from any step, including a null response field, ends the attempt
                // here with code 1.
                FL.d("AsyncHelloServer", "-------------------");
                FL.d("AsyncHelloServer", e.getMessage());
                FL.d("AsyncHelloServer", "-------------------");
                return 1;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer errorCode) {
            super.onPostExecute(errorCode);
            // This runs on the main thread, where errorCode is 0 on success and 1 otherwise.
            parent.onPostExecute(errorCode, resultSessionId, resultKey);
        }

    }

    public abstract void onPostExecute(int errorCode, String sessionId, String key);
}
