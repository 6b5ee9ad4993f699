/*
 * Fetches the app list for TYPE_ANDROID_TV on a worker thread, preferring the copy held in
 * preferences and falling back to ApiAndroidTv. The list is then handed to the subclass's
 * onPostExecute on the main thread. A server result is cached only when it contains apps.
 */
package com.elvitec.universalremote.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.connectsdk.str_tv;
import com.elvitec.universalremote.struct.samsung.str_api_apps;
import com.elvitec.universalremote.util.ApiAndroidTv;
import com.elvitec.universalremote.util.Preferences;

import java.lang.ref.WeakReference;

public abstract class AsyncGetAndroidTvApps {
    public AsyncGetAndroidTvApps(Context context) {
        new Task(context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public abstract void onPostExecute(final str_api_apps data);

    private static class Task extends AsyncTask<Void, Void, str_api_apps> {
        /**
         * The same tag is used by the LG app loader, so their log lines look alike.
         */
        private final static String TAG = "AsyncGetApps";

        /**
         * The context is held weakly, so a context collected before the background work runs
         * leaves Preferences built from null.
         */
        private final WeakReference<Context> activityReference;
        private final AsyncGetAndroidTvApps parent;

        Task(Context context, AsyncGetAndroidTvApps parent) {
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

            // Any non-null cached value counts as a hit, even an empty list. The read then goes
            // through the two-argument getServerApps with false.
            if (preferences.getServerApps(str_tv.DeviceType.TYPE_ANDROID_TV) == null) {
                Log.i(TAG, "apps from server");
                out = ApiAndroidTv.getApps();
                // Null or empty server replies are never written, so the next run queries the
                // server again. The possibly null value is still returned to the caller.
                if (out != null && out.getData().size() != 0) preferences.setServerApps(out, str_tv.DeviceType.TYPE_ANDROID_TV);
            } else {
                Log.i(TAG, "apps from cache");
                out = preferences.getServerApps(str_tv.DeviceType.TYPE_ANDROID_TV, false);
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
