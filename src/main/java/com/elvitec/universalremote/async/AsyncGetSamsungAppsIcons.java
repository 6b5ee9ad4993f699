/*
 * Loads the Tizen app catalog, preferring the copy cached in Preferences and otherwise fetching it
 * through ApiSamsung, and hands it unchanged to the subclass's onPostExecute on the main thread.
 * The constructor starts the task on the thread pool, so creating an instance is all a caller
 * does.
 */
package com.elvitec.universalremote.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.connectsdk.str_tv;
import com.elvitec.universalremote.struct.samsung.str_api_apps;
import com.elvitec.universalremote.util.ApiSamsung;
import com.elvitec.universalremote.util.Preferences;

import java.lang.ref.WeakReference;

public abstract class AsyncGetSamsungAppsIcons {
	private static final String TAG = "AsyncGetAppsIcons";

	public AsyncGetSamsungAppsIcons(Context context) {
		Task task = new Task(context, this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Receives the catalog, or null when the cache was empty and the fetch returned nothing.
	 */
	public abstract void onPostExecute(str_api_apps apps);

	private static class Task extends AsyncTask<Void, Void, str_api_apps> {
		private final AsyncGetSamsungAppsIcons parent;
		/**
		 * The context is held weakly so the task does not keep an activity alive.
		 */
		private final WeakReference<Context> activityReference;

		Task(Context context, AsyncGetSamsungAppsIcons parent) {
			this.activityReference = new WeakReference<>(context);
			this.parent = parent;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected str_api_apps doInBackground(Void... voids) {
			Preferences preferences = new Preferences(activityReference.get());
			str_api_apps apps = preferences.getServerApps(str_tv.DeviceType.TYPE_TIZEN_NEW);
			if(apps == null) {
				Log.i(TAG, "apps from server");
				apps = ApiSamsung.getApps();
				// Only a non-empty fetch is cached, so an empty answer is fetched again on the
				// next run.
				if(apps != null && apps.getData().size() != 0)
					preferences.setServerApps(apps, str_tv.DeviceType.TYPE_TIZEN_NEW);
			} else Log.i(TAG, "apps from cache");
			return apps;
		}

		@Override
		protected void onPostExecute(str_api_apps apps) {
			super.onPostExecute(apps);
			parent.onPostExecute(apps);
		}
	}
}
