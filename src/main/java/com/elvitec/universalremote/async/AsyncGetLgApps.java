/*
 * Gets the app list for TYPE_WEBOS in the background, reading it from preferences when present and
 * otherwise from ApiLg. A server list with at least one entry is saved back to preferences. The
 * outcome, which may be null, goes to the subclass's onPostExecute on the main thread.
 */
package com.elvitec.universalremote.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.connectsdk.str_tv;
import com.elvitec.universalremote.struct.samsung.str_api_apps;
import com.elvitec.universalremote.util.ApiLg;
import com.elvitec.universalremote.util.Preferences;

import java.lang.ref.WeakReference;

public abstract class AsyncGetLgApps {
    public AsyncGetLgApps(Context context) {
        new Task(context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public abstract void onPostExecute(final str_api_apps data);

    private static class Task extends AsyncTask<Void, Void, str_api_apps> {
        private final static String TAG = "AsyncGetApps";

        /**
         * Weak so that the task does not pin the context. A cleared reference means Preferences is
         * created with null.
         */
        private final WeakReference<Context> activityReference;
        private final AsyncGetLgApps parent;

        Task(Context context, AsyncGetLgApps parent) {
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

            // A non-null stored list skips the network entirely. The cached copy is then read
            // through the two-argument overload with false.
            if (preferences.getServerApps(str_tv.DeviceType.TYPE_WEBOS) == null) {
                Log.i(TAG, "apps from server");
                out = ApiLg.getApps();
                // Saving only non-empty results keeps a failed fetch from being cached, so a later
                // run queries ApiLg again.
                if (out != null && out.getData().size() != 0) preferences.setServerApps(out, str_tv.DeviceType.TYPE_WEBOS);
            } else {
                Log.i(TAG, "apps from cache");
                out = preferences.getServerApps(str_tv.DeviceType.TYPE_WEBOS, false);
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
