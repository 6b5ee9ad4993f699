/*
 * Fetches device information from a Roku at ip through ApiRoku.getRokuInfo on a background thread.
 * The resulting str_roku_info is delivered to the abstract onPostExecute on the main thread.
 */
package com.elvitec.universalremote.async;

import android.os.AsyncTask;

import com.connectsdk.roku.str_roku_info;
import com.elvitec.universalremote.util.ApiRoku;

public abstract class AsyncRokuInfo {

    public AsyncRokuInfo(String ip) {
        new Task(ip, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The task is static, so it holds only the explicit parent reference. The third type argument
     * makes the info object the value passed from doInBackground to onPostExecute.
     */
    private static class Task extends AsyncTask<Void, Void, str_roku_info> {

        private final String ip;
        private final AsyncRokuInfo parent;

        Task(String ip, AsyncRokuInfo parent) {
            this.parent = parent;
            this.ip = ip;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected str_roku_info doInBackground(Void... voids) {
            return ApiRoku.getRokuInfo(ip);
        }

        @Override
        protected void onPostExecute(str_roku_info info) {
            super.onPostExecute(info);
            parent.onPostExecute(info);
        }
    }

    public abstract void onPostExecute(str_roku_info info);

}
