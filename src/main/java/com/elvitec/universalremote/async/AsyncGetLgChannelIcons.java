/*
 * Walks the LG channel list stored for the current device on a worker thread. For each channel
 * whose icon cache entry reports isUpCache, it fetches icons by channel name through ApiSamsung
 * and stores the result. Progress reaches the subclass through onPostUpdate, posted to the main
 * looper, and onPostExecute runs once after the loop. Both callbacks therefore run on the main
 * thread.
 */
package com.elvitec.universalremote.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.connectsdk.core.ChannelInfo;
import com.elvitec.universalremote.struct.samsung.str_api_channel_icon;
import com.elvitec.universalremote.util.ApiSamsung;
import com.elvitec.universalremote.util.Preferences;
import com.elvitec.universalremote.util.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class AsyncGetLgChannelIcons {
    public AsyncGetLgChannelIcons(Context context) {
        new Task(context, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public abstract void onPostExecute();
    public abstract void onPostUpdate();

    private static class Task extends AsyncTask<Void, Void, Void> {
        private final static String TAG = "AsyncGetChannelIcons";

        private final Handler handler;
        private final WeakReference<Context> activityReference;
        private final AsyncGetLgChannelIcons parent;

        Task(Context context, AsyncGetLgChannelIcons parent) {
            // The handler is bound to the main looper so that onPostUpdate, posted from the worker
            // thread, runs on the UI thread.
            this.handler = new Handler(Looper.getMainLooper());
            this.activityReference = new WeakReference<>(context);
            this.parent = parent;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Preferences preferences = new Preferences(activityReference.get());
            List<ChannelInfo> channels = preferences.getLgChannels(preferences.getCurrent());

            // max counts down once per fetched result that has icons. For example, the fifth such
            // result brings it to 0 and triggers an update. After that it is negative and never
            // reaches 0 again, so later updates come only when more than 5000 ms have passed since
            // ts1. The time check also applies before the fifth result.
            int max = 5;
            long ts1 = System.currentTimeMillis();

            for (int i = 0; i < channels.size(); i++) {
                ChannelInfo info = channels.get(i);
                // The converted name is used both as the cache key and as the query, so lookups
                // and stores agree.
                String name = Utils.convertCyrillic(info.getName());

                if (preferences.getChannelIconCache(name).isUpCache()) {
                    str_api_channel_icon icon = ApiSamsung.getChannelIcons(name);
                    // The fetch result is written back whether or not it is null or has icons.
                    // Only the progress notification depends on icons being present.
                    preferences.setChannelIconCache(name, icon);

                    if (icon != null && icon.getIcons() != null) {
                        // notify after the first few icons, then at most every 5 seconds
                        if (--max == 0 || System.currentTimeMillis() - ts1 > 5000) {
                            // Resetting the timestamp makes the next timed update wait a further 5
                            // seconds.
                            ts1 = System.currentTimeMillis();
                            handler.post(parent::onPostUpdate);
                        }
                    }
                }
            }

            Log.i(TAG, "done");
            return null;
        }

        @Override
        protected void onPostExecute(Void out) {
            super.onPostExecute(out);
            // Signals that every channel has been checked. It carries no data, whether or not any
            // progress update was posted.
            parent.onPostExecute();
        }
    }
}
