/*
 * Asks the TV at the given ip to hide its pairing PIN on a background thread. The string returned
 * by ApiSamsung.hidePin goes unchanged to the abstract onPostExecute that callers implement, which
 * runs on the main thread.
 */
package com.elvitec.universalremote.async;

import android.os.AsyncTask;

import com.elvitec.universalremote.util.ApiSamsung;

public abstract class AsyncHidePin {

    public AsyncHidePin(String ip) {
        // The request starts as soon as the object is constructed.
        new Task(ip, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class Task extends AsyncTask<Void, Void, String> {

        private final String ip;
        private final AsyncHidePin parent;

        Task(String ip, AsyncHidePin parent) {
            this.parent = parent;
            this.ip = ip;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return ApiSamsung.hidePin(ip);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            parent.onPostExecute(result);
        }

    }

    public abstract void onPostExecute(String result);
}
