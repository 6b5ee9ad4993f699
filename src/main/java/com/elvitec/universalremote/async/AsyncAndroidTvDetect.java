/*
 * Checks in the background whether ApiAndroidTv.detectAndroidTv accepts the given IP, then passes
 * the Boolean result to the subclass's onPostExecute on the main thread. Constructing the object
 * is enough to start the work.
 */
package com.elvitec.universalremote.async;

import android.os.AsyncTask;

import com.elvitec.universalremote.util.ApiAndroidTv;

public abstract class AsyncAndroidTvDetect {
    public AsyncAndroidTvDetect(String ip) {
        // The thread pool executor lets several detections run at once instead of queuing on
        // AsyncTask's serial default executor.
        new Task(ip, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public abstract void onPostExecute(Boolean out);

    private static class Task extends AsyncTask<Void, Void, Boolean> {
        private final AsyncAndroidTvDetect parent;
        private final String ip;

        Task(String ip, AsyncAndroidTvDetect parent) {
            this.parent = parent;
            this.ip = ip;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return ApiAndroidTv.detectAndroidTv(this.ip);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The static Task keeps an explicit reference to its owner and forwards the result
            // unchanged.
            parent.onPostExecute(result);
        }
    }
}
