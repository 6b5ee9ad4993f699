/*
 * Launches an app on a Samsung TV by calling ApiSamsung.openApp with the TV address, app id and
 * name on a background thread. Constructing an instance is the whole interface: there is no
 * callback method, so the Boolean the call returns stays inside the task.
 */
package com.elvitec.universalremote.async;

import android.os.AsyncTask;

import com.elvitec.universalremote.util.ApiSamsung;

public class AsyncOpenSamsungApp {

    public AsyncOpenSamsungApp(String ipTv, String appId, String name) {
        new Task(ipTv, appId, name, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class Task extends AsyncTask<Void, Void, Boolean> {

        private final AsyncOpenSamsungApp parent;
        private final String ipTv;
        private final String appId;
        private final String name;

        Task(String ipTv, String appId, String name, AsyncOpenSamsungApp parent) {
            this.parent = parent;
            this.ipTv = ipTv;
            this.appId = appId;
            this.name = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Because this runs off the main thread, the network call does not block the UI.
            return ApiSamsung.openApp(ipTv, appId, name);
        }

        @Override
        protected void onPostExecute(Boolean response) {
            super.onPostExecute(response);
        }

    }

}
