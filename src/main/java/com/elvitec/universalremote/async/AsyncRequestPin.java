/*
 * Asks the TV at ip to show a pairing PIN by calling ApiSamsung.requestPin in the background. The
 * returned string is then passed to the abstract onPostExecute on the main thread.
 */
package com.elvitec.universalremote.async;

import android.os.AsyncTask;

import com.elvitec.universalremote.util.ApiSamsung;

public abstract class AsyncRequestPin {

    public AsyncRequestPin(String ip) {
        new Task(ip, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class Task extends AsyncTask<Void, Void, String> {

        private final String ip;
        private final AsyncRequestPin parent;

        Task(String ip, AsyncRequestPin parent) {
            this.parent = parent;
            this.ip = ip;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return ApiSamsung.requestPin(ip);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            parent.onPostExecute(result);
        }

    }

    /**
     * The argument is exactly what requestPin returned; the parameter name calls it an equipment
     * id.
     */
    public abstract void onPostExecute(String equipmentId);
}
