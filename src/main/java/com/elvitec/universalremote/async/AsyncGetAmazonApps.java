/*
 * Loads the app list for TYPE_AMAZON_ADB on a background thread, then delivers it to the
 * subclass's onPostExecute on the main thread. If preferences already hold a list, that cached
 * copy is returned. Otherwise ApiAmazon is queried, and a non-empty result is stored for later
 * runs. Construction starts the task.
 */
package com.elvitec.universalremote.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.connectsdk.str_tv;
import com.elvitec.universalremote.struct.samsung.str_api_apps;
import com.elvitec.universalremote.util.ApiAmazon;
import com.elvitec.universalremote.util.Preferences;

import java.lang.ref.WeakReference;

public abstract class AsyncGetAmazonApps {
    public AsyncGetAmazonApps(Context context) {
        new Task(context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public abstract void onPostExecute(final str_api_apps data);

    private static class Task extends AsyncTask<Void, Void, str_api_apps> {
        private final static String TAG = "AsyncGetAmazonApps";

        /**
         * A weak reference keeps the pending task from holding the context alive. If the context
         * has been collected by the time doInBackground runs, Preferences receives null.
         */
        private final WeakReference<Context> activityReference;
        private final AsyncGetAmazonApps parent;

        Task(Context context, AsyncGetAmazonApps parent) {
            this.activityReference = new WeakReference<>(context);
            this.parent = parent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected str_api_apps doInBackground(Void... voids) {
            str_api_apps out;
            Preferences preferences = new Preferences(activityReference.get());

            // The cache check calls the one-argument getServerApps, but the read below uses the
            // two-argument form with false. What that flag changes is decided inside Preferences.
            if (preferences.getServerApps(str_tv.DeviceType.TYPE_AMAZON_ADB) == null) {
                Log.i(TAG, "apps from server");
                out = ApiAmazon.getApps();
                // A result is cached only when it is non-null and has at least one app, so a
                // failed or empty fetch is tried again next time. A null result still reaches
                // onPostExecute unchanged.
                if (out != null && out.getData().size() != 0) preferences.setServerApps(out, str_tv.DeviceType.TYPE_AMAZON_ADB);
            } else {
                Log.i(TAG, "apps from cache");
                out = preferences.getServerApps(str_tv.DeviceType.TYPE_AMAZON_ADB, false);
            }

            Log.i(TAG, "done");
            return out;
        }

        @Override
        protected void onPostExecute(str_api_apps result) {
            super.onPostExecute(result);
            this.parent.onPostExecute(result);
        }
    }
}
